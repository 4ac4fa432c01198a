/*
 * Turns an item's corners in image pixels into a page box and a font in layout, then paints into
 * that box in draw. draw must come after layout because it reads the box and font that layout
 * leaves. Drawing takes one branch: a bitmap stamp's image stretched to the box, else a note icon
 * at its own size, else text lines, which a sticky note draws over its filled colour. An item with
 * a corner off the canvas gets no box, and draw then paints nothing.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

/**
 * TextAnnotation : the Freetext, Stamp, StickyNote and Note kinds. Free text shows its lines,
 * a text stamp its text, a bitmap stamp its image, a sticky note its lines on its colour and a
 * note its icon, each in its box.
 */
public class TextAnnotation extends Annotation
{
	public TextAnnotation (boolean stickyNote, boolean stamp, Image noteIcon, String defaultFontName)
	{
		this.stickyNote = stickyNote;
		this.textStamp = stamp;
		this.noteIcon = noteIcon;
		this.defaultFontName = defaultFontName;
	}

	@Override
	public void draw (Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		if (bounds == null)
		{
			return;
		}
		// The extra pixel keeps the right and bottom edges inside the clip, and the sticky note's
		// fill reaches those edges too.
		g.clipRect (bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
		if (bitmapStamp)
		{
			g.drawImage (bitmapImage, bounds.x, bounds.y, bounds.width, bounds.height, null);
		}
		else if (noteIcon != null)
		{
			g.drawImage (noteIcon, bounds.x, bounds.y, null);
		}
		else
		{
			if (stickyNote)
			{
				g.setColor (new Color (color));
				g.fillRect (bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
			}
			drawLines (g, textStamp ? textContent : text);
		}
	}

	/**
	 * Draws lines ended by (char) 300 from the top of the box down, in the font and its colour.
	 */
	protected final void drawLines (Graphics g, String lines)
	{
		if (lines == null)
		{
			return;
		}
		g.setFont (font);
		g.setColor (new Color (fontColor));
		FontMetrics fontmetrics = g.getFontMetrics ();
		int y = bounds.y + fontmetrics.getAscent ();
		// String.split drops trailing empty pieces, so text ending in (char) 300, such as "Hello"
		// followed by it, yields one line, not two.
		String[] line = lines.split (String.valueOf ((char) 300));
		for (int i = 0; i < line.length; i++, y += fontmetrics.getHeight ())
		{
			g.drawString (line[i], bounds.x, y);
		}
	}

	@Override
	public void layout (double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		int l = (int) (left * xscale);
		int r = (int) (right * xscale);
		int t = (int) (top * yscale);
		int b = (int) (bottom * yscale);
		// Cleared first so that an item which moves off the canvas in a later layout loses its old
		// box.
		bounds = null;
		if (!isInCanvas (l, t, axMax, ayMax) || !isInCanvas (r, b, axMax, ayMax))
		{
			return;
		}
		bounds = toRectangle (l, t, r, b);
		// A scaled item takes its font size from the page's vertical scale instead of the stroke
		// scaling passed in.
		if (scaled)
		{
			strokeScaling = (float) yscale;
		}
		Hashtable attributes = new Hashtable ();
		if (underlined != 0)
		{
			attributes.put (TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		}
		if (strikeOut != 0)
		{
			attributes.put (TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		}
		int style = (weight >= 700 ? Font.BOLD : Font.PLAIN) | (italic != 0 ? Font.ITALIC : Font.PLAIN);
		// The font is made at size 1 and then resized to fontHeight times the scaling, so a height
		// of 10 at a scaling of 1.5 gives 15.
		font = new Font (fontName != null ? fontName : defaultFontName, style, 1)
				.deriveFont (fontHeight * strokeScaling).deriveFont (attributes);
	}

	public String text = "";
	public String textContent;
	public String fontName;
	public String streamName = "";
	public long fontHeight;
	public int fontColor;
	public int weight;
	public int italic;
	public int underlined;
	public int strikeOut;
	public int linesOfText;
	public int textWidth;
	public int thickness;
	public int type;
	public boolean scaled;
	public boolean textStamp;
	public boolean bitmapStamp;
	public Image bitmapImage;
	private boolean stickyNote;
	private Image noteIcon;
	private String defaultFontName;
	private Rectangle bounds;
	private Font font;
}
