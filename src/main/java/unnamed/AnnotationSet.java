/*
 * Reads a sectioned text stream of annotations from a URL connection, builds one annotation object
 * per shape section, and files each one under the group named in its header. load opens the stream
 * and hands it to parse. parse walks header and key=value lines through classifyLine, which stores
 * its pieces in the shared line, key and value fields that the parse loops read right after each
 * call. sortItems then flattens every group into items in ascending time order, and drawItems
 * paints them in that order. Bitmap stamps take their images from a separate stamp file, which is
 * fetched once and cached per stamp index.
 */
package unnamed;

import com.garlevel.niplj.codec.DecodeParam;
import com.garlevel.niplj.io.RandomInputStreamSource;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * AnnotationSet is a container for annotation groups.
 */
public final class AnnotationSet implements Cloneable 
{
	/** Are there annotations to be displayed? */
	public boolean hasAnnotations = false;

	/** The vector for storing annotation groups */
	private Vector groups = new Vector();
  
	//
	//	Variables below are used for parsing
	//

	/** 
	 * 	Used by parsing functions to store the
	 *	value found for a particular key.
	 */
	private String value;

	/** The current annotation group read in annotations */
	private AnnotationGroup currentGroup;

  /**
   * The special annotation group for Zones-only annotations
   */
  private AnnotationGroup zoneGroup = null;

	/**
	 * 	All annotations of all groups, sorted by their time order.
	 */
	private Vector items = new Vector();
	/**
	 * Rights given to any annotation whose section has a Rights key; starts as V and is replaced
	 * by each LoginUserRights key as Group sections are parsed.
	 */
	private String rights = "V";
  /**
   * Font name passed to each text, stamp and note annotation that parse creates, and copied into
   * clones.
   */
  private String defaultFontName;

	/** 
	 * 	Our cursor
	 */
	private Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/** The last stream read was a WANGannotation file */
	private boolean wangAnnotation;

	/** Icon used for note annotations */
	private Image noteIcon;

	/** We read annotations from this connection */
	private URLConnection connection;

	/** Will stream be UTF8 encoded? */
	private boolean utf8 = false;
  
  // Image stamps
	private String imageUrl = null;
	/**
	 * Becomes true once the stamp file has been read completely, so later bitmap stamps reuse
	 * imageSource instead of fetching it again; it stays false if the fetch throws, so the next
	 * stamp tries again.
	 */
	private boolean imageLoaded = false;
	/**
	 * images and imageIds are parallel vectors: the image at position i was decoded from the stamp
	 * index stored at position i of imageIds.
	 */
	private Vector images = new Vector();
	private Vector imageIds = new Vector();

	/**
	 * Buffer over the whole stamp file; loadImage rewinds it and decodes from it for each new
	 * stamp index.
	 */
	private RandomInputStreamSource imageSource = null;
	/**
	 * Fills imageSource in the background; load stops it after parsing if it is still running.
	 */
	private Thread imageThread = null;
  
	/** 
	 * 	Is this annotationSet visible?
	 */
	private boolean visible = true;

  private String sourceUrl = null;
	/**
	 * Filled by loadStamps with one StampItem per bmpstamp or textstamp section.
	 */
	private Vector bitmapStamps = new Vector();
	private Vector textStamps = new Vector();

	private static boolean debug = false;

	/** Number of points read for the last freehand annotation */
	private int pointCount = 0;
  
  private boolean initialized;  

	/**
	 * 	Constructs a new AnnotationSet that reads its annotations
	 *	from the given connection.
	 */
	public AnnotationSet(URLConnection connection, String defaultFontName, Image noteIcon, boolean utf8, String imageUrl, String fileName)
    {
		initialized = false;
        this.defaultFontName = defaultFontName;

		// Nothing is read here; the connection is opened only when load runs.
		this.connection = connection;
		this.noteIcon = noteIcon;
		this.utf8 = utf8;
		this.imageUrl = imageUrl;
		this.sourceUrl = null;
		if (sourceUrl != null)
		{
			loadStamps();
		}
		String version = System.getProperty("java.version", "not specified");
		if (version.equalsIgnoreCase("1.1.4"))
		{
		}
	}


	/**
	 *	Reads and parses the annotations from the connection and sorts
	 *	them by their time order.
	 */
	public final void load(boolean firstTime) {
			// If opening the stream throws, the error is printed and nothing is parsed or
			// re-sorted, so groups and items keep their previous content.
			try {
				BufferedReader stream = null;
				// The flag given at construction chooses between UTF-8 and the platform default
				// charset.
				if (this.utf8) {
					stream = new BufferedReader(new InputStreamReader(
							connection.getInputStream(), "UTF8"));
				} else {
					stream = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
				}
				parse(stream);
				// applyStampAttribute waits for the stamp file to complete before decoding from
				// it, so once parsing ends the reader thread is no longer needed and is stopped if
				// still alive.
				if (imageThread != null) {
					if (imageThread.isAlive())
						imageThread.stop();
					imageThread = null;
				}
				// Sorting must follow parse, because items is built from the groups that parse
				// filled; drawItems only sees what this produces.
				sortItems();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Reads a stamp definition stream section by section. A header containing bmpstamp or
	 * textstamp, in any case, starts a StampItem. Its key lines are consumed until the next
	 * header, which the outer loop then classifies again.
	 */
	private void loadStamps() 
	{
		try 
		{
			URL url = new URL(sourceUrl);
			URLConnection conn = url.openConnection();
			BufferedReader stream = null;
			if (utf8)
				stream = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF8"));
			else
				stream = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			try 
			{
				String line = stream.readLine();
				while (line != null) 
				{
					// classifyLine also sets this.line, this.key and this.value, which the code
					// below reads instead of the raw line.
					int type = classifyLine(line);
					if (type == 1) 
					{
						String linel = this.line.toLowerCase();
						if (linel.indexOf("bmpstamp") >= 0) 
						{
							StampItem stamp = new StampItem(true, this);
							line = stream.readLine();
							type = classifyLine(line);
							while ((type == 2) || (type == 3)) 
							{
								// classifyLine returns 3 at end of stream, so this check is what
								// ends the key loop there.
								if (line == null) break;
								String key = this.key;
								String value = this.value;
								if (key.equalsIgnoreCase("Title")) 
								{
								} 
								else if (key.equalsIgnoreCase("FileName")) {
								}

								line = stream.readLine();
								type = classifyLine(line);
							}
							bitmapStamps.addElement(stamp);
						} 
						else if (linel.indexOf("textstamp") >= 0) 
						{
							StampItem stamp = new StampItem(false, this);
							line = stream.readLine();
							type = classifyLine(line);
							while ((type == 2) || (type == 3)) {
								if (line == null) break;
								String key = this.key;
								String value = this.value;
								if (key.equalsIgnoreCase("Title")) 
								{
								} 
								else if (key.equalsIgnoreCase("Text")) 
								{
								} 
								else if (key.equalsIgnoreCase("FontName"))
								{
								} 
								else if (key.equalsIgnoreCase("Size")) 
								{
									// A non-numeric value throws here, and the inner catch ends
									// reading of the rest of the stream.
									int size = Integer.parseInt(value);
								} 
								else if (key.equalsIgnoreCase("Color")) 
								{
									int color = Integer.parseInt(value);
								} 
								else if (key.equalsIgnoreCase("Bold")) 
								{
									int bold = Integer.parseInt(value);
								} 
								else if (key.equalsIgnoreCase("Italic")) 
								{
									int italic = Integer.parseInt(value);
								} 
								else if (key.equalsIgnoreCase("Underline")) 
								{
									int underline = Integer.parseInt(value);
								} 
								else if (key.equalsIgnoreCase("StrikeOut")) 
								{
									int strikeOut = Integer.parseInt(value);
								} 
								else 
								{
								}
								line = stream.readLine();
								type = classifyLine(line);
							}
							textStamps.addElement(stamp);
						} 
						else 
						{
							// Other headers are skipped together with the lines after them, since
							// non-header lines only advance the reader.
							line = stream.readLine();
						}
					} 
					else 
					{
						line = stream.readLine();
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * 	Constructs a new (empty) AnnotationSet. 
	 */
	public AnnotationSet(String defaultFontName, Image noteIcon, boolean utf8, String imageUrl, String fileName)
    {
      // This constructor stores no connection and starts with no groups or items.
      this.defaultFontName = defaultFontName;
      this.noteIcon = noteIcon;
      this.utf8 = utf8;
      this.imageUrl = imageUrl;
      this.sourceUrl = null;
      if (sourceUrl != null)
      {
        loadStamps();
      }
      String version = System.getProperty("java.version", "not specified");
      if (version.equalsIgnoreCase("1.1.4"))
      {
      }
    }

	/**
	 * 	Draw all items, their strokes scaled by strokeScaling
	 */
	public final void drawItems(Graphics g, double xscale, double yscale, int w, int h, float strokeScaling) {
		// Items are painted in the order sortItems left them, so later time orders paint over
		// earlier ones; nothing is drawn while the set is not visible.
		if (visible) {
			for (Enumeration e = items.elements(); e.hasMoreElements();) {
				currentItem = (Annotation) e.nextElement();
				if (!currentItem.hidden)
					currentItem.draw(g, xscale, yscale, w, h, strokeScaling);
				// Resets the clip to the whole w by h area after each item, so clipping set while
				// drawing one item does not cut off the next.
				g.setClip(0,0,w,h);
			}
		} // if
	} // drawItems(...)

	/**
	 * 	Lay out each annotation, its strokes scaled by strokeScaling
	 */
	public final void updateAndDraw(double xscale, double yscale, int w, int h, float strokeScaling, int docWidth, int docHeight) {
		// Walks groups rather than items, so it also reaches annotations before sortItems has run;
		// it only lays annotations out and does not paint them.
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			currentGroup = (AnnotationGroup) e.nextElement();
			for (Enumeration e2 = currentGroup.annotations.elements(); e2.hasMoreElements();) {
				currentItem = (Annotation) e2.nextElement();
				// Only annotations from a stream marked WangAnnotation are moved into the docWidth
				// by docHeight page, and only while their clamped flag is false.
				if (wangAnnotation && !currentItem.clamped)
				{
					currentItem.makeWithinPageBounds(docWidth, docHeight);
				}
				if (!currentItem.hidden)
					currentItem.layout(xscale, yscale, w, h, strokeScaling);
			}
		}
	}
  
	//
	//	Loading and parsing of annotations
	//

	private boolean stopped = false;

	/**
	 *	Load and parse the annotation file.
	 *	
	 *	@param stream the annotation data to read.
	 */
	private void parse(BufferedReader stream) 
	{
		try 
		{
			// The loop holds one pending line. Each section's key loop stops on the next header
			// and leaves it in line, so the outer loop classifies that header instead of reading
			// past it.
			String line = stream.readLine();
			while (line != null) {
				int type = classifyLine(line);
				if (type == 1) 
				{
					// A header is a group name followed by a shape word, so MyGroupRectangle gives
					// group MyGroup. The test is > 0, so a shape word at position 0, with no group
					// prefix, is not matched.
					int index = this.line.indexOf("Line");
					if (index > 0) 
					{
						ArrowLine item = new ArrowLine();
						// wangAnnotation is set by a Group section, so only shapes read after that
						// section get height scaling.
						if (wangAnnotation)
              item.useHeightScale = true;

						// If no group has the prefix as its name, currentGroup stays as the last
						// group set. Before any Group section it is null, and the increment below
						// throws; the outer catch then ends parsing.
						setCurrentGroup(this.line, "Line");
						currentGroup.lineCount++;

						line = stream.readLine();
						type = classifyLine(line);
						// Type 3 covers blank and unparseable lines and also end of stream, so the
						// null check inside is what stops this loop at the end.
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							// A non-numeric value here throws NumberFormatException. Only the
							// outer catch handles it, which ends the whole parse and leaves
							// hasAnnotations unchanged.
							if (key.equals("X1")) 
							{
									item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1")) 
							{
									item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
									item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
									item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color")) 
							{
        				// Colors arrive in 0x00BBGGRR order and are stored as opaque ARGB by
        				// toArgb.
        				item.color = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("Thickness")) 
							{
									item.lineWidth = Integer.parseInt(value);
							} 
							else if (key.equals("Style")) 
							{
									item.lineStyle = Integer.parseInt(value);
							} 
							else if (key.equals("Arrows")) 
							{
									int arrows = Integer.parseInt(value);
							} 
							else if (key.equals("TimeOrder")) 
							{
								item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} else if (key.equals("MouseSensitivity")) {
									item.mouseSensitivity = Integer.parseInt(value);
							} 
							else if (key.equals("AnnotationGroupID")) 
							{
									item.groupId = value;
							} 
							else if (key.equals("UserID")) 
							{
									item.userId = value;
							} 
							else if (key.equals("Rights")) 
							{
									// The item takes the set's current rights, as last set by a
									// LoginUserRights key, not the text after the equals sign.
									item.rights = rights;
							} 
							else 
							{
							}
							line = stream.readLine();
							type = classifyLine(line);
						}
						// The item is added only after its whole section has been read, to the
						// group chosen from the header.
						currentGroup.annotations.addElement(item);
					} 
					else if ((index = this.line.indexOf("Rectangle")) > 0) 
					{
						Rect item = new Rect();
						if (wangAnnotation)
              item.useHeightScale = true;

						setCurrentGroup(this.line, "Rectangle");
						currentGroup.rectangleCount++;

						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) 
						{
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("X1"))
							{
									item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1"))
							{
									item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
									item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
									item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color")) 
							{
									item.color = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("Thickness")) 
							{
									item.nWidth = Integer.parseInt(value);
							} 
							else if (key.equals("TimeOrder")) 
							{
								item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} else if (key.equals("MouseSensitivity")) {
									item.mouseSensitivity = Integer.parseInt(value);
							} else if (key.equals("AnnotationGroupID")) {
									item.groupId = value;
							} else if (key.equals("UserID")) {
									item.userId = value;
							} else if (key.equals("Rights")) {
									item.rights = rights;
							} else {
							}
							// FillColor is parsed in its own try block, so a value outside int
							// range does not end the whole parse.
							try {
								if (key.equals("FillColor")) 
								{
									// The value 4294967295 does not fit an int, so parseInt below
									// throws into the empty catch. The rectangle is then marked
									// unfilled and nFillColor keeps its previous value.
									if (value.compareTo("4294967295") == 0)
                  {
                		item.bFilledRect = false;
									}
                  else
                  {
                  	item.bFilledRect = true;
                  }
                	item.nFillColor = toArgb(Integer.parseInt(value));
								} 
								else 
								{
								}
							} 
							catch (NumberFormatException nfEx)
							{
							} // catch
							line = stream.readLine();
							type = classifyLine(line);
						} // while
						
						currentGroup.annotations.addElement(item);
					} // if
					
					else if ((index = this.line.indexOf("WipeOut")) > 0) 
					{
						RectangleAnnotation item = new RectangleAnnotation();
						
						setCurrentGroup(this.line, "WipeOut");
						currentGroup.wipeOutCount++;
						
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) 
						{
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("X1")) 
							{
								item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1")) 
							{
								item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
								item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
								item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color"))
							{
        				item.color = toArgb(Integer.parseInt(value));
							} 
							// Only the colours -1 and 0 are kept; any other colour is reset to 0.
							if (item.color != -1 && item.color != 0)
							{
								item.color = 0;
							}
							// This chain runs for every key after the colour check, so the
							// WipeOut's other keys are still read.
							if (key.equals("TimeOrder"))
							{
								item.timeOrderText = value;
								item.timeOrder = parseTimeOrder(value);
							} 
							else if (key.equals("MouseSensitivity")) 
							{
								item.mouseSensitivity = Integer.parseInt(value);
							} 
							else if (key.equals("AnnotationGroupID")) 
							{
								item.groupId = value;
							} 
							else if (key.equals("UserID")) 
							{
								item.userId = value;
							} 
							else if (key.equals("Rights")) 
							{
								item.rights = rights;
							}
							line = stream.readLine();
							type = classifyLine(line);
						} // while
						currentGroup.annotations.addElement(item);
					} // if
					else if ((index = this.line.indexOf("Highlight")) > 0) 
					{
						SelectionOverlay item = new SelectionOverlay();
						
						setCurrentGroup(this.line, "Highlight");
						currentGroup.highlightCount++;
						
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("X1")) 
							{
									item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1")) 
							{
									item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
									item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
									item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color")) 
							{
									item.color = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("TimeOrder")) {
									item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} else if (key.equals("MouseSensitivity")) {
									item.mouseSensitivity = Integer.parseInt(value);
							} else if (key.equals("AnnotationGroupID")) {
									item.groupId = value;
							} else if (key.equals("UserID")) {
									item.userId = value;
							} else if (key.equals("Rights")) {
									item.rights = rights;
							} else {
							}
							line = stream.readLine();
							type = classifyLine(line);
						}
						currentGroup.annotations.addElement(item);
					} // if
					else if ((index = this.line.indexOf("Ellipse")) > 0) {
						Oval item = new Oval();
						setCurrentGroup(this.line, "Ellipse");
						currentGroup.ellipseCount++;
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("X1")) {
									item.left = Integer.parseInt(value);
							} else if (key.equals("Y1")) {
									item.top = Integer.parseInt(value);
							} else if (key.equals("X2")) {
									item.right = Integer.parseInt(value);
							} else if (key.equals("Y2")) {
									item.bottom = Integer.parseInt(value);
							} else if (key.equals("Color")) {
								item.color = toArgb(Integer.parseInt(value));
							} else if (key.equals("Thickness")) {
									item.nWidth = Integer.parseInt(value);
							} else if (key.equals("TimeOrder")) {
									item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} else if (key.equals("MouseSensitivity")) {
									item.mouseSensitivity = Integer.parseInt(value);
							} else if (key.equals("AnnotationGroupID")) {
									item.groupId = value;
							} else if (key.equals("UserID")) {
									item.userId = value;
							} else if (key.equals("Rights")) {
									item.rights = rights;
							} else {
							}
							try {
								if (key.equals("FillColor")) {
									if (value.compareTo("4294967295") == 0) 
										// 4294967295 means the shape is not filled
										item.bFilledOval = false;
									else
										item.bFilledOval = true;
									// As with rectangles, 4294967295 makes parseInt throw, so only
									// the unfilled flag is set and the fill colour keeps its
									// previous value.
									item.nFillColor = toArgb(Integer.parseInt(value));
								} else {
								}
							} catch (NumberFormatException nfEx) {
							}
							line = stream.readLine();
							type = classifyLine(line);
						}
						currentGroup.annotations.addElement(item);
					} // if
					else if ((index = this.line.indexOf("Freetext")) > 0) {
						TextAnnotation item =
								new TextAnnotation(false, false, null, defaultFontName);
						// Text annotations take a scaled flag, not useHeightScale, when the source
						// is marked WangAnnotation.
						if (wangAnnotation)
              item.scaled = true;
						setCurrentGroup(this.line, "Freetext");
						currentGroup.freeTextCount++;
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							// Free text shares the stamp key handling, so a FileName key here
							// would also turn it into a bitmap stamp.
							applyStampAttribute(item, key, value);
							line = stream.readLine();
							type = classifyLine(line);
						}
						currentGroup.annotations.addElement(item);
					} else if ((index = this.line.indexOf("Stamp")) > 0) {
						TextAnnotation item =
								new TextAnnotation(false, true, null, defaultFontName);
						if (wangAnnotation)
              item.scaled = true;
						setCurrentGroup(this.line, "Stamp");
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							applyStampAttribute(item, key, value);
							line = stream.readLine();
							type = classifyLine(line);
						}
						// The stamp counter is chosen after the section ends, because only a
						// FileName key marks it as a bitmap stamp; a stamp with neither flag set
						// is counted in neither.
						if (item.textStamp) {
							currentGroup.stampCount++;
						} else if (item.bitmapStamp) {
							currentGroup.bitmapStampCount++;
						}
						currentGroup.annotations.addElement(item);
					} else if ((index = this.line.indexOf("StickyNote")) > 0) {
						TextAnnotation item =
								new TextAnnotation(true, false, null, defaultFontName);
						if (wangAnnotation)
              item.scaled = true;
						setCurrentGroup(this.line, "StickyNote");
						currentGroup.stickyNoteCount++;
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							applyNoteAttribute(item, key, value);
							line = stream.readLine();
							type = classifyLine(line);
						}
						currentGroup.annotations.addElement(item);
					} else if ((index = this.line.indexOf("Note")) > 0) {
						// Plain notes carry noteIcon and use the note key handling.
						TextAnnotation item = new TextAnnotation(false, false, noteIcon, defaultFontName);
						if (wangAnnotation)
              item.scaled = true;
						setCurrentGroup(this.line, "Note");
						currentGroup.noteCount++;
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) {
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							applyNoteAttribute(item, key, value);
							line = stream.readLine();
							type = classifyLine(line);
						}
						currentGroup.annotations.addElement(item);
					} else if ((index = this.line.indexOf("Freehand")) > 0) 
					{
						Polyline item = new Polyline();
            
						if (wangAnnotation)
              item.useHeightScale = true;
            
						setCurrentGroup(this.line, "Freehand");
						currentGroup.freehandCount++;
            
						line = stream.readLine();
						type = classifyLine(line);
            
						while ((type == 2) || (type == 3)) 
						{
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("X1")) 
							{
									item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1")) 
							{
									item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
									item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
									item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color")) 
							{
									item.color = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("TimeOrder")) 
							{
									item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} 
							else if (key.equals("MouseSensitivity")) 
							{
									item.mouseSensitivity = Integer.parseInt(value);
							} 
							else if (key.equals("AnnotationGroupID")) 
							{
									item.groupId = value;
							} 
							else if (key.equals("UserID")) 
							{
									item.userId = value;
							} 
							else if (key.equals("Rights")) 
							{
									item.rights = rights;
							}
							else if (key.equals("NoOfPoints"))
							{
									int noOfPoints = Integer.parseInt(value);
							} 
							else if (key.equals("Thickness")) 
							{
									item.nWidth = Integer.parseInt(value);
							} 
							else if (key.equals("Style")) 
							{
									int style = Integer.parseInt(value);
							} 
							else if (key.equals("XPos")) 
							{
									item.xPositions = value;
							} 
							else if (key.equals("YPos")) 
							{
									item.yPositions = value;
							} 
							else 
							{
							}
              
							line = stream.readLine();
							type = classifyLine(line);
						}
            
						// Build the points from the comma separated position lists
						String xPosList = item.xPositions;
						String yPosList = item.yPositions;
						// The points are written into the Polyline's own points array, so it must
						// already hold a slot for each position pair; overrunning it throws and
						// ends the parse.
						Point[] pointList = item.points;
            
						// Pairs are built until either list runs out, so XPos 10,20,30 with YPos
						// 5,6 gives (10,5) and (20,6) and a count of 2.
						StringTokenizer xTokenizer = new StringTokenizer(xPosList, ",", false);
						StringTokenizer yTokenizer = new StringTokenizer(yPosList, ",", false);
            
						int j = 0;
						while (xTokenizer.hasMoreTokens() && yTokenizer.hasMoreTokens())
						{
								pointList[j] =
								new Point(Integer.parseInt(xTokenizer.nextToken()),
								Integer.parseInt(yTokenizer.nextToken()));
								j++;
						}
						// pointCount keeps the count from the last freehand read, and that count
						// is copied into the item.
						pointCount = j;
            
						item.points = pointList;
						item.pointCount = pointCount;
						// captureBounds runs only after points and pointCount have been set on the
						// item.
						item.captureBounds();
            
						currentGroup.annotations.addElement(item);
					} // if
					else if ((index = this.line.indexOf("Hyperlink")) > 0) 
					{
						HyperlinkAnnotation item = new HyperlinkAnnotation();
            
						setCurrentGroup(this.line, "Hyperlink");
						currentGroup.hyperlinkCount++;
            
						line = stream.readLine();
						type = classifyLine(line);
            
						while ((type == 2) || (type == 3)) 
						{
							if (line == null) break;
              
							String key = this.key;
							String value = this.value;
							if (key.equals("X1")) 
							{
									item.left = Integer.parseInt(value);
							} 
							else if (key.equals("Y1")) 
							{
									item.top = Integer.parseInt(value);
							} 
							else if (key.equals("X2")) 
							{
									item.right = Integer.parseInt(value);
							} 
							else if (key.equals("Y2")) 
							{
									item.bottom = Integer.parseInt(value);
							} 
							else if (key.equals("Color")) 
							{
									item.color = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("FontName")) 
							{
									item.fontName = value;
							} 
							else if (key.equals("FontColor")) 
							{
									item.fontColor = toArgb(Integer.parseInt(value));
							} 
							else if (key.equals("Height")) 
							{
								// Height is bitwise-negated, masked to 28 bits and incremented,
								// which turns a negative height into its magnitude: -12 gives
								// ~(-12)=11, then 11 & 0xFFFFFFF = 11, plus 1 gives 12.
								item.fontHeight = ((~Long.parseLong(value)) & 0xFFFFFFFl) + 1;
							} 
							else if (key.equals("Weight")) 
							{
									item.weight = Integer.parseInt(value);
							} 
							else if (key.equals("Italic")) 
							{
									item.italic = Integer.parseInt(value);
							} 
							else if (key.equals("Underlined")) 
							{
									item.underlined = Integer.parseInt(value);
							} 
							else if (key.equals("StrikeOut")) 
							{
									item.strikeOut = Integer.parseInt(value);
							} 
							else if (key.equals("LinesOfText")) 
							{
									item.linesOfText = Integer.parseInt(value);
							} 
							else if (key.startsWith("Line")) 
							{
								// Every other key starting with Line adds one text line;
								// LinesOfText is caught earlier because it also starts with Line.
								// Each value is followed by the character with code 300 as a
								// separator.
								item.text = item.text + value + (char) 300;
							}
							// This chain is separate from the one above, so each key is tested
							// against both; keys already handled above find no match here.
							if (key.equals("HyperlinkName")) 
							{
                  item.hyperlinkName = value;
								item.hyperlinkText = value;
							} 
							else if (key.equals("HyperlinkURL")) 
							{
							} 
							else if (key.equals("TimeOrder")) 
							{
									item.timeOrderText = value;
									item.timeOrder = parseTimeOrder(value);
							} 
							else if (key.equals("MouseSensitivity")) 
							{
									item.mouseSensitivity = Integer.parseInt(value);
							} 
							else if (key.equals("AnnotationGroupID")) 
							{
									item.groupId = value;
							} 
							else if (key.equals("UserID")) 
							{
									item.userId = value;
							} 
							else if (key.equals("Rights")) 
							{
									item.rights = rights;
							} 
							else if (key.equals("TextWidth")) 
							{
									item.textWidth = Integer.parseInt(value);
							} 
							else 
							{
							}

							line = stream.readLine();
							type = classifyLine(line);
						}
            
						currentGroup.annotations.addElement(item);
					} // if
					else if ((index = this.line.indexOf("Group")) == 0) {
						// Create new annotation group and add to groups
						currentGroup = new AnnotationGroup();
						groups.addElement(currentGroup);
						line = stream.readLine();
						type = classifyLine(line);
						while ((type == 2) || (type == 3)) { // KeyValue pair
							if (line == null) break;
							String key = this.key;
							String value = this.value;
							if (key.equals("Name")) {
									currentGroup.groupName = value;
							} else if (key.equals("LoginUserRights")) {
									currentGroup.loginUserRights = value;
									// Rights keys in later sections take this value, so it applies
									// to annotations read after this group header.
									rights = value;
							} else if (key.equals("WangAnnotation")) {
									// The flag is set by the key's presence, whatever its value,
									// and nothing clears it, so it affects every later shape and
									// every later updateAndDraw.
									wangAnnotation = true;
							} else if (key.equals("AnnotationGroupIndex")) {
									currentGroup.groupIndex = value;
							} else {
							}
							line = stream.readLine();
							type = classifyLine(line);
						}
					} else {
						line = stream.readLine();
					}
				} else {
					line = stream.readLine();
				} // if
			} // while
			// hasAnnotations records whether any group was read, not whether any annotation was.
			if (groups.isEmpty()) {
				hasAnnotations = false;
			} else {
				hasAnnotations = true;
			} // if
		} // try
		catch (Exception ex) {
			ex.printStackTrace();
		} // try/catch
	} // parse(...)

	/**
	 * 	Sets the currentGroup field to the appropriate AnnotationGroup, based
	 *	on the name of the group found on a line.
	 */
	private void setCurrentGroup(String line, String pattern) 
	{
		// The header text before the shape word is the group name. If several groups share that
		// name, the last one wins, because the loop does not stop on a match.
		String name = line.substring(0, line.indexOf(pattern));
		if (name != null) 
		{
			for (Enumeration e = groups.elements(); e.hasMoreElements();) 
			{
				AnnotationGroup group = (AnnotationGroup) e.nextElement();
				if (group.groupName.equals(name)) 
				{
					currentGroup = group;
				}
			}
		} 
	}

	/**
	 *	Classify a line, based on the parsed source line.
	 *	This sets the line, key and value fields and returns 1 for a
	 *	[header] line, 2 for a key=value pair and 3 for anything else.
	 *	
	 *	@param line A line of output from the annotation data stream (text file from URL).
	 */
	private int classifyLine(String line) {
		// End of stream is reported as type 3 with every field emptied, so callers must test the
		// line for null themselves.
		if (line == null) { // EOF!
			key = "";
			this.line = "";
			value = "";
			return 3;
		} // if
		int position = line.indexOf('=');
		int length = line.length();
		// Examples: [GroupX] gives type 1 with line GroupX; Name=Foo gives type 2 with key Name
		// and value Foo. A one-character key such as A=1 has position 1, fails position > 1 and is
		// type 3, as are blank lines.
		if ((position > 0) || (length > 1)) { //could be key=value pair or [Header]
			if (line.charAt(0) == '[') { //header value pair
				key = "";
				value = "";
				// Drops the first and last characters, so [Name] yields Name.
				this.line = line.substring(1, line.length() - 1);
				return 1;
			} else if (position > 1) { //key=value pair
				this.line = "";
				key = line.substring(0, position);
				key = key.trim();
				value = line.substring(position + 1, line.length());
				// Key and value are trimmed, so Color = 255 and Color=255 read the same.
				value = value.trim();
				return 2;
			} // if/else
		}
		key = "";
		this.line = "";
		value = "";
		return 3;
	}

	/** 
	 * 	The annotation last visited while drawing or laying out
	 */
	private Annotation currentItem;

	/**
	 *	Parsed line part (the part between [ and ]. For non-header lines,
	 *	it is an empty string.
	 */
	private String line;

	/**
	 *	Parsed key part (key=value). For non key/value pair lines,
	 *	it is an empty string.
	 */
	private String key;

	/**
	 * 	Fill `items' with all annotations in all groups, sorted by
	 *	their time order. Clear first.
	 */
	private void sortItems() {
		// The first pass flattens groups in order; as a side effect, currentGroup is left at the
		// last group walked.
		if (!items.isEmpty())
			items.removeAllElements();
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			currentGroup = (AnnotationGroup) e.nextElement();
			for (Enumeration e2 =
				currentGroup.annotations.elements(); e2.hasMoreElements();) {
				Annotation item = (Annotation) e2.nextElement();
				items.addElement(item);
			}
		}
		if (!items.isEmpty()) {
			if (!items.isEmpty()) 
			{
				// indexOf of the last element is size minus one when each item appears once, so
				// dates has one slot per item.
				int index = items.indexOf(items.lastElement());
				Date[] dates = new Date[index + 1];
				int counter = 0;
				for (Enumeration e = items.elements(); e.hasMoreElements();) {
					Annotation item = (Annotation) e.nextElement();
					item.ordered = false;
					if (item.timeOrder == null) // no or a malformed TimeOrder: drawn first
						item.timeOrder = new Date(0);
					dates[counter++] = item.timeOrder;
				}
				// The nested loop swaps whenever dates[j] is not earlier than dates[k], leaving
				// the smallest remaining date at j each round, so dates ends ascending; for
				// example, t3, t1, t2 becomes t1, t2, t3.
				for (int j = 0; j <= index - 1; j++) {
					for (int k = j; k <= index; k++) {
						if (dates[j].equals(dates[k]) ||
								dates[j].after(dates[k])) {
							Date temp = dates[j];
							dates[j] = dates[k];
							dates[k] = temp;
						}
					}
				}
				// Items are re-added by walking the sorted dates and taking every not yet placed
				// annotation with that date. Ties keep group and insertion order, and a repeated
				// date finds nothing the second time.
				items.removeAllElements();
				for (int j = 0; j <= index; j++) {
					for (Enumeration e = groups.elements();
							e.hasMoreElements();) {
						currentGroup = (AnnotationGroup) e.nextElement();
						for (Enumeration e2 =
								currentGroup.annotations.elements();
								e2.hasMoreElements();) {
							Annotation item = (Annotation) e2.nextElement();
							// ordered, reset in the pass above, stops an annotation from being
							// added once for each matching date.
							if (!item.ordered && dates[j].equals(item.timeOrder)) {
								items.addElement(item);
								item.ordered = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses a date in "yyyy-mm-dd hh:mm:ss" format and returns an instance
	 * of java.util.Date.
	 */
	private Date parseTimeOrder(String timeOrderText) {
		Date date;
		try {
			// Spaces become zeros, so a field padded with a space, such as ' 5', reads as 05. The
			// separator space between date and time is also replaced, but it lies outside every
			// substring read.
			timeOrderText = timeOrderText.replace(' ', '0');
			// Fields are read at fixed character positions. The Date constructor used below takes
			// years since 1900 and zero-based months, hence the adjustments, and it builds the
			// date in local time.
			int year = Integer.parseInt(timeOrderText.substring(0, 4)) - 1900;
			int month = Integer.parseInt(timeOrderText.substring(5, 7)) - 1;
			int day = Integer.parseInt(timeOrderText.substring(8, 10));
			int hour = Integer.parseInt(timeOrderText.substring(11, 13));
			int minute = Integer.parseInt(timeOrderText.substring(14, 16));
			int second = Integer.parseInt(timeOrderText.substring(17, 19));
			date = new Date(year, month, day, hour, minute, second);
		} catch (Exception ex) {
			// Short or non-numeric text prints the exception and yields null, which sortItems
			// later treats as the earliest time.
			System.out.println(ex);
			return null;
		}
		return date;
	}
  
  
	/**
	 * Applies one key of a Freetext or Stamp section. The key is tested against several
	 * independent chains, so order within a chain matters only for LinesOfText against Line.
	 */
	private void applyStampAttribute(TextAnnotation item, String key, String value) {
		if (key.equals("X1")) {
			item.left = Integer.parseInt(value);
		} else if (key.equals("Y1")) {
			item.top = Integer.parseInt(value);
		} else if (key.equals("X2")) {
			item.right = Integer.parseInt(value);
		} else if (key.equals("Y2")) {
			item.bottom = Integer.parseInt(value);
		} else if (key.equals("Color")) {
				item.color = toArgb(Integer.parseInt(value));
		} else if (key.equals("FontName")) {
				item.fontName = value;
		} else if (key.equals("FontColor")) {
				item.fontColor = toArgb(Integer.parseInt(value));
		} else if (key.equals("Height")) {
				item.fontHeight = ((~Long.parseLong(value)) & 0xFFFFFFFl) + 1;
		} else if (key.equals("Weight")) {
				item.weight = Integer.parseInt(value);
		} else if (key.equals("Italic")) {
				item.italic = Integer.parseInt(value);
		} else if (key.equals("Underlined")) {
				item.underlined = Integer.parseInt(value);
		} else if (key.equals("StrikeOut")) {
			item.strikeOut = Integer.parseInt(value);
		} else if (key.equals("LinesOfText")) {
				item.linesOfText = Integer.parseInt(value);
		} else if (key.startsWith("Line")) {
			item.text = item.text + value + (char) 300;
		} else {
		}
		if (key.equals("Type")) {
				item.type = Integer.parseInt(value);
		} else {
		}
		// A FileName key turns the item into a bitmap stamp; its value is parsed as an index into
		// the stamp file, not used as a file name.
		if (key.equals("FileName")) {
			int index = Integer.parseInt(value);
			item.textStamp = false;
			item.bitmapStamp = true;
			item.streamName = item.streamName + "STREAM";

			Image image = null;
			if (imageUrl != null) {
				// The stamp file is fetched at most once per set. The reader runs on its own
				// thread, but this call blocks until the whole buffer is complete before any image
				// is decoded.
				if (!imageLoaded) {
					try {
						imageSource = new RandomInputStreamSource(new URL(imageUrl), 5000);
						imageThread = new Thread(imageSource, "ImageStampThread");
						imageThread.start();

						// Wait until the stamp file has been read
						imageSource.getBuffer().waitForComplete();
						imageLoaded = true;
					} catch (Throwable t0) {
						System.out.println("Invalid ImageStampFile URL");
					}
				}
			}
			// Decoded images are cached by index. If decoding throws, for example because no stamp
			// file was loaded, image stays null and nothing is recorded, so the same index is
			// tried again next time.
			if (!imageIds.contains(new Integer(index))) {
				try {
					DecodeParam dp = new DecodeParam(index, 128);
					image = loadImage(imageSource, dp);
					imageIds.addElement(new Integer(index));
					images.addElement(image);
				} catch (Exception e) {
				}
			} else {
				// The position of the index in imageIds is the position of its image in images.
				image = (Image)images.elementAt(
					imageIds.indexOf(new Integer(index)));
			}
			item.bitmapImage = image;
		}
		if (key.equals("Text")) {
				item.textContent = value;
		} else {
		}
		if (key.equals("TimeOrder")) {
				item.timeOrderText = value;
				item.timeOrder = parseTimeOrder(value);
		} else if (key.equals("MouseSensitivity")) {
				item.mouseSensitivity = Integer.parseInt(value);
		} else if (key.equals("AnnotationGroupID")) {
				item.groupId = value;
		} else if (key.equals("UserID")) {
				item.userId = value;
		} else if (key.equals("Rights")) {
				item.rights = rights;
		} else {
		}
		if (key.equals("TextWidth")) {
			item.textWidth = Integer.parseInt(value);
		} else {
		}
	}
  
	/**
	 * Applies one key of a Note or StickyNote section. Unlike the stamp handling, it reads
	 * Thickness and ignores FileName, Type and Text.
	 */
	private void applyNoteAttribute(TextAnnotation item, String key, String value) {
		if (key.equals("X1")) {
			item.left = Integer.parseInt(value);
		} else if (key.equals("Y1")) {
			item.top = Integer.parseInt(value);
		} else if (key.equals("X2")) {
			item.right = Integer.parseInt(value);
		} else if (key.equals("Y2")) {
			item.bottom = Integer.parseInt(value);
		} else if (key.equals("Color")) {
				item.color = toArgb(Integer.parseInt(value));
		} else if (key.equals("FontColor")) {
				item.fontColor = toArgb(Integer.parseInt(value));
		} else if (key.equals("Height")) {
				item.fontHeight = ((~Long.parseLong(value)) & 0xFFFFFFFl) + 1;
		} else if (key.equals("Weight")) {
				item.weight = Integer.parseInt(value);
		} else if (key.equals("Italic")) {
				item.italic = Integer.parseInt(value);
		} else if (key.equals("LinesOfText")) {
			// LinesOfText is matched before the startsWith Line test below; each text line is
			// followed by the character with code 300.
			item.linesOfText = Integer.parseInt(value);
		} else if (key.startsWith("Line")) {
			item.text = item.text + value + (char) 300;
		} else {
		}
		if (key.equals("StrikeOut")) {
			item.strikeOut = Integer.parseInt(value);
		} else if (key.equals("Underlined")) {
				item.underlined = Integer.parseInt(value);
		} else if (key.equals("FontName")) {
				item.fontName = value;
		} else if (key.equals("Thickness")) {
				item.thickness = Integer.parseInt(value);
		} else {
		}
		if (key.equals("TimeOrder")) {
				item.timeOrderText = value;
				item.timeOrder = parseTimeOrder(value);
		} else if (key.equals("MouseSensitivity")) {
				item.mouseSensitivity = Integer.parseInt(value);
		} else if (key.equals("AnnotationGroupID")) {
				item.groupId = value;
		} else if (key.equals("UserID")) {
				item.userId = value;
		} else if (key.equals("Rights")) {
				item.rights = rights;
		} else {
		}
		if (key.equals("TextWidth")) {
			item.textWidth = Integer.parseInt(value);
		}
	}
  
  
	/**
	 * 	Convert a color from ABGR (no alpha) to ARGB (with alpha).
	 */
	private static int toArgb(int abgr) {
		// Source: 0x00BBGGRR
		// Result: 0xAARRGGBB
		int	red = (abgr & 0x000000FF) << 16;
		int	green = (abgr & 0x0000FF00);
		int	blue = (abgr & 0x00FF0000) >> 16;
		// Alpha is forced to 0xFF, and the masks drop any high byte of the input; for example,
		// 0x000000FF gives red 0x00FF0000 and a result of 0xFFFF0000, opaque red.
		return 0xFF000000 | red | green | blue;
	}
  
	/**
	 	Find and return the names of all annotation groups we know about.
	 */
	public final String[] getGroupNames() {
		// Returns null, not an empty array, when there are no groups, or when the only group is
		// ZONESONLYGROUP, which also clears zoneGroup.
		if (groups.isEmpty()) 
		{
			return null;
		} 
		else 
		{
			if ((groups.size() == 1) &&
					((AnnotationGroup) groups.elementAt(0)).groupName
					.equalsIgnoreCase("ZONESONLYGROUP")) 
			{
				// Only the special zone group: no names to return
				zoneGroup = null;
				return null;
			}
			// The array is first sized for every group. For example, groups A, ZONESONLYGROUP, B
			// give three slots but two names, and the copy below trims the result to A, B.
			String[] names = new String[groups.indexOf(groups.lastElement()) + 1];
			int counter = 0;
			for (Enumeration e = groups.elements(); e.hasMoreElements();) {
				String groupName = ((AnnotationGroup) e.nextElement()).groupName;
				// Don't return the name of the special ZONESONLYGROUP
				if (groupName.equalsIgnoreCase("ZONESONLYGROUP") == false)
					names[counter++] = groupName;
			}
			if (counter < names.length) {
				// the special group's slot is left out
				String[] all = names;
				names = new String[counter];
				System.arraycopy(all, 0, names, 0, counter);
			}
			return names;
		}
	}

	/**
	 * Clones this object together with its groups, current group and
	 * current annotation.
	 */
	@Override
	public final Object clone() {
		AnnotationSet clone = null;
		try {
			// super.clone copies fields by reference, so the groups, current objects and items are
			// replaced below with copies or rebuilt vectors.
			clone = (AnnotationSet) super.clone();
		} catch (CloneNotSupportedException e) {
			System.out.println("NG_Annotation object could not be cloned");
		}
		clone.hasAnnotations = hasAnnotations;
		// Vector.clone copies only the element references, so each group is then cloned into its
		// own slot.
		clone.groups = (Vector) this.groups.clone();
		for (int i = 0; i < this.groups.size(); i++) {
			clone.groups.setElementAt(
					((AnnotationGroup) clone.groups.elementAt(i)).clone(), i);
		}
		clone.key = key;
		clone.value = value;
		clone.line = line;
		if (currentItem != null) {
			clone.currentItem = (Annotation) currentItem.clone();
		} else {
			clone.currentItem = null;
		}
		if (currentGroup != null) {
			clone.currentGroup = (AnnotationGroup) currentGroup.clone();
		} else {
			clone.currentGroup = null;
		}
		if (zoneGroup != null) {
			clone.zoneGroup = (AnnotationGroup) zoneGroup.clone();
		} else {
			clone.zoneGroup = null;
		}
		clone.defaultFontName = defaultFontName;
		// items gets a fresh vector and is rebuilt from the cloned groups; sortItems also
		// reassigns the clone's currentGroup to its last group, replacing the copy made above.
		clone.items = new Vector();
		clone.sortItems(); // the clone's own items, from its cloned groups
		clone.rights = rights;
		return clone;
	}
  
	/**
	 * Decodes one image from the whole stamp buffer, passing the caller's DecodeParam values on to
	 * the chosen decoder.
	 */
	private Image loadImage(RandomInputStreamSource rs, DecodeParam dp) throws IOException {
		com.garlevel.niplj.codec.ImageDecoder imageDecoder = null;
		Image image = null;
		com.garlevel.niplj.io.GrowingByteStream fileStream = rs.getBuffer();
		// The buffer is rewound before detection and again after it, since detection reads from
		// the buffer and each decoder starts at position 0.
		fileStream.setPosition(0);

		int imageType = ImageFormatDetector.detectImageType(fileStream);
		fileStream.setPosition(0);
		switch (imageType){
			case 1:
			{
				ImageDecodeParam tiffParam =
					new ImageDecodeParam(dp.getFormat(), dp.getDecodeAs(), dp.getBlockSize());
				// For types 1 and 2, the decoder built here is handed to the toolkit below as the
				// image's producer.
				imageDecoder = new TiffImageDecoder(tiffParam, fileStream);
				break;
			}
			case 2:
			{
				BmpDecodeParam bmpDecodeParam = new BmpDecodeParam(dp.getDecodeAs());
				imageDecoder = new BmpDecoder(bmpDecodeParam, fileStream);
				break;
			}
			case 3:
			{
				// JPEG: scan the markers up to the JFIF header
				int b1 = fileStream.read();
				// Checks for the 0xFF 0xD8 start marker, then scans marker by marker until an APP0
				// (0xE0) segment, an end-of-image 0xD9 or the end of data. In APP0 it skips the
				// two length bytes and seven more bytes, then reads the units byte.
				int b2 = fileStream.read();
				if ((b1 == 0xFF) && (b2 == 0xD8)) {
					int b = 0;
					boolean finished = false;
					while (!finished) {
						while ((b != 0xFF) && (b != 0xD9)) {
							b = fileStream.read();
							if ((b == -1) || (b == 0xD9)) {
								finished = true;
								break;
							}
						}
						b = fileStream.read();
						if ((b == -1) || (b == 0xD9)) {
							break;
						}
						// Header
						if (b == 0xE0) {
							// Length
							fileStream.read();
							fileStream.read();
							fileStream.skip(7);
							int dpi = fileStream.read();
							// Skip Xdpi high byte
							fileStream.read();
							// Skip Xdpi low byte
							fileStream.read();
							// Skip Ydpi high byte
							fileStream.read();
							// Skip Ydpi low byte
							fileStream.read();
							switch (dpi) {
								case 1:
									finished = true;
									break;
								case 2:
									finished = true;
									break;
								default:
									finished = true;
									break;
							}
						}
					}
				}
				break;
			}
			case 5:
				break;
			default:
				break;
		}
		// Types 3 and 5 hand the raw file bytes to the toolkit; other types use the decoder set in
		// the switch.
		if (3 == imageType || 5 == imageType) {
			image = Toolkit.getDefaultToolkit().createImage(fileStream.getData());
		} else {
			image = Toolkit.getDefaultToolkit().createImage(imageDecoder);
		}
		Canvas c = new Canvas();
		// The MediaTracker blocks until the image has fully loaded, so callers receive a ready
		// image; an interrupt just returns it early.
		MediaTracker mt = new MediaTracker(c);
		mt.addImage(image, 1);
		try {
			mt.waitForID(1);
		} catch (InterruptedException e) {
		}
		return image;
	} 
} // Class AnnotationSet
