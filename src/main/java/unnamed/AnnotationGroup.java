/*
 * Holds one group of annotations together with its platform, profile and version strings, per-kind
 * annotation counts and default style values. clone builds a copy whose annotation list and the
 * annotations in it are separate objects, so either group can be edited without affecting the
 * other.
 */
package unnamed;

import java.util.Vector;

public final class AnnotationGroup implements Cloneable
{
  public String platform = "VM", profile = "Default", version = "0";

  public Vector annotations = new Vector();

  public String groupName, loginUserRights, groupIndex;

  /** How many annotations of each kind the group holds */
  public int lineCount, rectangleCount, wipeOutCount, highlightCount, ellipseCount, freeTextCount,
    stampCount, bitmapStampCount, stickyNoteCount, noteCount, freehandCount, hyperlinkCount;

  public int fontSize = 0, fontStyle = 0, foreground = 0, background = 0, lineStyle = 0,
    lineWidth = 0, arrowType = 0, shadowOffset = 0, marginX = 0, marginY = 0, anchorX = 0,
    anchorY = 0;

  @Override
  public final Object clone()
  {
    AnnotationGroup myClone = null;
    try
    {
      myClone = (AnnotationGroup)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      System.out.println("AnnotationGroup object could not be cloned");
    }

    // super.clone has already copied every field, these ones included; the counts and name strings
    // keep the values that shallow copy gave them.
    myClone.platform = platform; myClone.profile = profile; myClone.version = version;
    myClone.fontSize = fontSize; myClone.fontStyle = fontStyle; myClone.foreground = foreground;
    myClone.background = background; myClone.lineStyle = lineStyle; myClone.lineWidth = lineWidth;
    myClone.arrowType = arrowType; myClone.shadowOffset = shadowOffset; myClone.marginX = marginX;
    myClone.marginY = marginY; myClone.anchorX = anchorX; myClone.anchorY = anchorY;
    // super.clone leaves both groups sharing one Vector, so the Vector is cloned and then each
    // element is swapped for its own clone.
    myClone.annotations = (Vector)annotations.clone();
    for(int w = 0; w < myClone.annotations.size(); w++)
    {
      Annotation annotation = (Annotation)myClone.annotations.elementAt(w);
      Annotation newAnnotation = (Annotation)annotation.clone();
      myClone.annotations.setElementAt(newAnnotation, w);
    }
    return myClone;
  }
}
