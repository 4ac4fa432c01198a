/*
 * A rectangle annotation. layout does all the geometry: it places the name label from the unscaled
 * box, decides visibility and caches the scaled bounds grown by the stroke width. draw only paints
 * from that cache, an optional fill and then one nested rectangle per stroke pixel, so layout must
 * run first.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class Rect extends Annotation
{
	/**
	 * Used only when bFilledRect is set.
	 */
	public int nFillColor;

	public Rect ()
	{
		bFilledRect = false;
		visible = true;
		useHeightScale = false;
	}

	@Override
	public final void draw (Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		if (visible)
		{
			if (bFilledRect == true)
			{
				g.setColor (Color.getColor ("", nFillColor));
				g.fillRect (boundsLeft, boundsTop, boundsWidth, boundsHeight);
			}
			g.setColor (Color.getColor ("", color));
			//
			// Draw the outline one rectangle per stroke pixel, shrinking inwards..
			//
			int x = boundsLeft;
			int y = boundsTop;
			int width = boundsWidth;
			int height = boundsHeight;
			int stroke = strokeWidth;

			// Each pass moves in a pixel per side: stroke 3 on (10,10,100,50) draws
			// (10,10,100,50), (11,11,98,48) and (12,12,96,46).
			for (int i = 0; i < stroke; i++)
			{
				g.drawRect (x, y, width, height);
				x++;
				y++;
				width -= 2;
				height -= 2;
			}
		}
	}

	@Override
	public final void layout (double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		//
		// Layout name
		//
		Rectangle boundingBox = toRectangle (left, top, right, bottom);
		int halfStroke = nWidth / 2;
		if (halfStroke <= 1)
		{
			halfStroke = 1;
		}
		boundingBox.x -= halfStroke / 2;
		boundingBox.y -= halfStroke / 2;
		boundingBox.width += halfStroke;
		boundingBox.height += halfStroke;
		Font f = new Font ("Arial", Font.BOLD, 10);
		FontMetrics fontmetrics = Toolkit.getDefaultToolkit ().getFontMetrics (f);
		nameX = (boundingBox.x + boundingBox.width) - fontmetrics.stringWidth (getName ());
		nameY = (boundingBox.y + boundingBox.height);
		nameAscent = fontmetrics.getAscent ();
		// useHeightScale makes the stroke follow the vertical scale instead of strokeScaling.
		if (useHeightScale)
		{
			strokeScaling = (float) yscale;
		}
		int l = (int) (left * xscale);
		int r = (int) (right * xscale);
		int t = (int) (top * yscale);
		int b = (int) (bottom * yscale);
		// A corner outside the canvas hides the rectangle until a later layout.
		if (!isInCanvas (l, t, axMax, ayMax))
		{
			visible = false;
			return;
		}
		if (!isInCanvas (r, b, axMax, ayMax))
		{
			visible = false;
			return;
		}
		visible = true;
		Rectangle bounds = toRectangle (l, t, r, b);
		strokeWidth = scaleStroke (nWidth, strokeScaling);
		if (strokeWidth <= 0)
		{
			strokeWidth = 1;
		}
		// Centre the stroke on the edge: stroke 4 moves the origin back 2 and adds 4 to each size.
		boundsLeft = bounds.x - strokeWidth / 2;
		boundsTop = bounds.y - strokeWidth / 2;
		boundsWidth = bounds.width + strokeWidth;
		boundsHeight = bounds.height + strokeWidth;
	}

	public int nWidth;
	public boolean bFilledRect;
	private boolean visible;
	private int boundsLeft;
	private int boundsTop;
	private int boundsWidth;
	private int boundsHeight;
	public boolean useHeightScale;
	private int strokeWidth;
}
