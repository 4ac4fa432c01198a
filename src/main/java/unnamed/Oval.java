/*
 * Draws an ellipse annotation. The inherited left, top, right and bottom are scaled to canvas
 * pixels, the shape is optionally filled, and it is outlined by concentric one-pixel ovals
 * stepping inward for the scaled stroke width. layout uses the unscaled box only to place the name
 * label at its lower-right corner.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class Oval extends Annotation
{

	public Oval()
	{
		bFilledOval = false;
	}

	@Override
	public final void draw (Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		int l = (int) (left * xscale);
		int r = (int) (right * xscale);
		int t = (int) (top * yscale);
		int b = (int) (bottom * yscale);
		// Both scaled corners must pass isInCanvas, otherwise nothing is drawn.
		if (isInCanvas (l, t, axMax, ayMax) == false)
		{
			return;
		}
		if (isInCanvas (r, b, axMax, ayMax) == false)
		{
			return;
		}
		Rectangle boundingBox = toRectangle (l, t, r, b);
		int strokeWidth = scaleStroke (nWidth, strokeScaling);
		if (strokeWidth <= 1)
		{
			strokeWidth = 1;
		}
		// Grow the box by the stroke, centred on the geometric outline: a stroke of 4 moves x and
		// y back by 2 and widens each size by 4, so the ring straddles the edge.
		boundingBox.x -= strokeWidth / 2;
		boundingBox.y -= strokeWidth / 2;
		boundingBox.width += strokeWidth;
		boundingBox.height += strokeWidth;
		if (bFilledOval)
		{
			g.setColor (Color.getColor ("", nFillColor));
			g.fillOval (boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
		}
		g.setColor (Color.getColor ("", color));
		//
		// Draw the outline one pixel ring at a time, shrinking inwards..
		//
		for (int i = 0; i < strokeWidth; i++)
		{
			g.drawOval (boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
			// A single drawOval shrunk by two leaves gaps between rings, so four one-pixel-smaller
			// ovals, each offset toward a different corner, fill them before the box steps in.
			if (i + 1 < strokeWidth)
			{
				g.drawOval (boundingBox.x, boundingBox.y, boundingBox.width - 1, boundingBox.height - 1);
				g.drawOval (boundingBox.x + 1, boundingBox.y, boundingBox.width - 1, boundingBox.height - 1);
				g.drawOval (boundingBox.x, boundingBox.y + 1, boundingBox.width - 1, boundingBox.height - 1);
				g.drawOval (boundingBox.x + 1, boundingBox.y + 1, boundingBox.width - 1, boundingBox.height - 1);
				boundingBox.x++;
				boundingBox.y++;
				boundingBox.width -= 2;
				boundingBox.height -= 2;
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
		// nWidth 8 gives 4, shifting the box back 2 and widening it by 4; any nWidth below 4 gives
		// 1, which adds 1 to each size without shifting.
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
	}

	public int nWidth;
	public int nFillColor;
	public boolean bFilledOval;
}
