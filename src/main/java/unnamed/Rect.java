package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class Rect extends Annotation
{
	public int nFillColor;

	public Rect ()
	{
		bFilledRect = false;
		m_bValid = true;
		m_bScaleStroke = false;
	}

	@Override
	public final void draw (Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		if (m_bValid)
		{
			if (bFilledRect == true)
			{
				g.setColor (Color.getColor ("", nFillColor));
				g.fillRect (a_Bounds_left, a_Bounds_top, a_Bounds_width, a_Bounds_height);
			}
			g.setColor (Color.getColor ("", color));
			//
			// Draw the outline one rectangle per stroke pixel, shrinking inwards..
			//
			int x = a_Bounds_left;
			int y = a_Bounds_top;
			int width = a_Bounds_width;
			int height = a_Bounds_height;
			int stroke = a_RectStrokeWidth;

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
		int namex = (boundingBox.x + boundingBox.width) - fontmetrics.stringWidth (getName ());
		int namey = (boundingBox.y + boundingBox.height);
		fontmetrics.stringWidth (getName ());
		fontmetrics.getHeight ();
		nameAscent = fontmetrics.getAscent ();
		nameX = namex;
		nameY = namey;
		if (m_bScaleStroke)
		{
			strokeScaling = (float) yscale;
		}
		int l = (int) ((double) left * xscale);
		int r = (int) ((double) right * xscale);
		int t = (int) ((double) top * yscale);
		int b = (int) ((double) bottom * yscale);
		if (!isInCanvas (l, t, axMax, ayMax))
		{
			m_bValid = false;
			return;
		}
		if (!isInCanvas (r, b, axMax, ayMax))
		{
			m_bValid = false;
			return;
		}
		m_bValid = true;
		Rectangle bounds = toRectangle (l, t, r, b);
		a_RectStrokeWidth = scaleStroke (nWidth, strokeScaling);
		if (a_RectStrokeWidth <= 0)
		{
			a_RectStrokeWidth = 1;
		}
		a_Bounds_left = bounds.x - a_RectStrokeWidth / 2;
		a_Bounds_top = bounds.y - a_RectStrokeWidth / 2;
		a_Bounds_width = bounds.width + a_RectStrokeWidth;
		a_Bounds_height = bounds.height + a_RectStrokeWidth;
	}

	public int nWidth;
	public boolean bFilledRect;
	private boolean m_bValid;
	private int a_Bounds_left;
	private int a_Bounds_top;
	private int a_Bounds_width;
	private int a_Bounds_height;
	public boolean m_bScaleStroke;
	private int a_RectStrokeWidth;
}
