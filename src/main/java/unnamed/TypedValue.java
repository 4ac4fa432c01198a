/*
 * Holds a tag id, data type, length, value and a payload whose array kind follows the data type;
 * toString renders it as text and clone copies the fields with a fresh payload array.
 */
package unnamed;

/**
 * A tagged value. For data types 1, 2, 6 and 7 the data is a byte array,
 * for data types 3, 4, 5 and 8 to 12 it is an int array.
 */
public final class TypedValue implements Cloneable
{
  public short tagId = 0, dataType = 0;

  public int length = 0, value = 0;

  public Object data = null;

  @Override
  public String toString()
  {
    String ret = "{" + tagId + "," + dataType + "," + length + "Value=" + value + "\n";
    if(data instanceof int[])
    {
      int[] td = (int[])data;
      // Each int gets its own line, so a three-element array adds three lines.
      for(int w=0;w<td.length;w++) ret += td[w] + ",\n";
    }
    else
    {
      // A null payload prints as "null" through string concatenation.
      ret += data + "\n";
    }
    ret += "}\n";
    return ret;
  }

  @Override
  public synchronized Object clone()
  {
    TypedValue myClone = new TypedValue();
    myClone.tagId = tagId;
    myClone.dataType = dataType;
    myClone.length = length;
    myClone.value = value;
    // Data type picks which array kind to copy; any other type leaves the clone's data null.
    switch(myClone.dataType)
    {
      case 1:
      case 2:
      case 6:
      case 7:
        // A payload that is null or not a byte array makes this line throw.
        byte[] b = (byte[])data;
        byte[] b2 = new byte[b.length];
        System.arraycopy(b, 0, b2, 0, b.length);
        myClone.data = b2;
        break;
      case 3:
      case 4:
      case 5:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        int[] i = (int[])data;
        int[] i2 = new int[i.length];
        System.arraycopy(i, 0, i2, 0, i.length);
        myClone.data = i2;
        break;
      default:
    }
    return myClone;
  }
}
