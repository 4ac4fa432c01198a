/*
 * A freehand polyline annotation: points holds up to 6250 entries, pointCount of them used, with
 * (-1,-1) entries separating strokes. captureBounds must run once points are filled, recording the
 * bounding box and an index-aligned snapshot in origPoints. Each layout compares the current
 * bounds with those of the previous layout, rescales or shifts points from the snapshot to follow
 * them, and sets the pen width and validity that draw relies on.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

public final class Polyline extends Annotation implements Cloneable
{
	
	public Polyline ()
	{
		points = new Point[6250];
		pointCount = 0;
		origPoints = new Vector ();
		valid = true;
		prevLeft = 0;
		prevTop = 0;
		prevRight = 0;
		prevBottom = 0;
	}

	@Override
	public final void draw (Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		if (valid)
		{
			g.setColor (new Color (color | 0xff000000));
			Point prevPoint = points[0];
			for (int i = 1; i < pointCount; i++)
			{
				Point p;
				// A (-1,-1) separator lifts the pen: the point after it becomes the new start, and
				// a separator in the last two slots ends drawing.
				if ((p = points[i]).x == -1 && p.y == -1)
				{
					if (i >= pointCount - 2)
					{
						return;
					}
					prevPoint = points[i + 1];
					Point nextPoint;
					if ((nextPoint = points[i + 2]).x == -1 && nextPoint.y == -1)
						continue;
				}
				else
				{
					if (prevPoint.x != -1 || prevPoint.y != -1)
					{
						if (p.x != -1 || p.y != -1)
						{
							drawThickLine (
								g,
								(int)((prevPoint.x * xscale) + 0.5),
								(int)((prevPoint.y * yscale) + 0.5),
								(int)((p.x * xscale) + 0.5),
								(int)((p.y * yscale) + 0.5),
								penWidth);
						}
					}
					prevPoint = p;
				}
			}
		}
	}

	@Override
	public final void layout (double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		if (left > 0 && top > 0 && right - left > 0 && bottom - top > 0)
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
		}
		if (useHeightScale)
		{
			strokeScaling = (float) yscale;
		}
		screenLeft = (int) (left * xscale);
		screenRight = (int) (right * xscale);
		screenTop = (int) (top * yscale);
		screenBottom = (int) (bottom * yscale);
		//
		// Rescale or shift the points when the bounds changed since the last layout..
		//
		if (prevLeft != 0 || prevTop != 0)
		{
			boolean recalcBounds = false;
			if (right - left != prevRight - prevLeft)
			{
				recalcBounds = true;
				// Both edges moved off the originals: shift by the left change, which also moves
				// origLeft, then stretch from there; originals 10..110 and bounds 20..220 shift by
				// 10, then scale by 200/100 about 20, mapping 120 to 220.
				if (left != origLeft && right != origRight)
				{
					translate (left - origLeft, 0);
					scalePoints (points, origRight - origLeft, right - origLeft, true, origLeft);
				}
				else
				{
					// Only one edge moved: scale about the opposite original edge, e.g. originals
					// 10..110 with left now 60 scale by 50/100 about 110, mapping 10 to 60.
					if (left != prevLeft)
					{
						scalePoints (points, origRight - origLeft, origRight - left, true, origRight);
					}
					if (right != prevRight)
					{
						scalePoints (points, origRight - origLeft, right - origLeft, true, origLeft);
					}
				}
			}
			if (bottom - top != prevBottom - prevTop)
			{
				recalcBounds = true;
				if (top != origTop && bottom != origBottom)
				{
					translate (0, top - origTop);
					scalePoints (points, origBottom - origTop, bottom - origTop, false, origTop);
				}
				else
				{
					if (top != prevTop)
					{
						scalePoints (points, origBottom - origTop, origBottom - top, false, origBottom);
					}
					if (bottom != prevBottom)
					{
						scalePoints (points, origBottom - origTop, bottom - origTop, false, origTop);
					}
				}
			}
			// Same size as the last layout: a pure move by the change of left and top, applied to
			// points and originals alike.
			if (recalcBounds == false)
			{
				int xOffset = 0;
				int yOffset = 0;
				if (prevLeft != left)
				{
					xOffset = left - prevLeft;
				}
				if (prevTop != top)
				{
					yOffset = top - prevTop;
				}
				translate (xOffset, yOffset);
			}
		}
		prevLeft = left;
		prevTop = top;
		prevRight = right;
		prevBottom = bottom;
		penWidth = scaleStroke (nWidth, strokeScaling);
		if (penWidth <= 0)
		{
			penWidth = 1;
		}
		// Off-canvas corners mark the line invalid so draw paints nothing.
		if (isInCanvas (screenLeft, screenTop, axMax, ayMax) == false)
		{
			valid = false;
			return;
		}
		if (isInCanvas (screenRight, screenBottom, axMax, ayMax) == false)
		{
			valid = false;
			return;
		}
		valid = true;
		scaleX = xscale;
		scaleY = yscale;
	}

	/**
	 * Moves real points, their snapshot entries and the original bounds together, so later scaling
	 * works from the shifted originals.
	 */
	private void translate (int x, int y)
	{
		for (int i = 0; i < pointCount; i++)
		{
			Point p;
			if ((p = points[i]).x != -1 && p.y != -1)
			{
				p.x += x;
				p.y += y;
				Point orig = (Point) origPoints.elementAt (i);
				orig.x += x;
				orig.y += y;
			}
		}
		origLeft += x;
		origTop += y;
		origRight += x;
		origBottom += y;
	}

	public final void captureBounds ()
	{
		int left, right;
		// points[0] seeds the box, so it must be a real point and pointCount at least one.
		left = right = points[0].x;
		int top, bottom;
		top = bottom = points[0].y;
		Point point;
		for (int i = 1; i < pointCount; i++)
		{
			point = new Point (points[i]);
			if (point.x != -1 && point.y != -1)
			{
				if (point.x < left)
				{
					left = point.x;
				}
				if (point.y < top)
				{
					top = point.y;
				}
				if (point.x > right)
				{
					right = point.x;
				}
				if (point.y > bottom)
				{
					bottom = point.y;
				}
			}
		}
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		// The snapshot copies separators too, so its indices match points for translate and
		// scalePoints.
		origPoints.removeAllElements ();
		for (int i = 0; i < pointCount; i++)
		{
			origPoints.addElement (new Point (points[i]));
		}
		origLeft = left;
		origTop = top;
		origRight = right;
		origBottom = bottom;
		prevLeft = 0;
		prevTop = 0;
	}

	/**
	 * Width 1 uses drawLine; wider lines fill a quadrilateral offset perpendicular to the segment
	 * by an (xAdj, yAdj) vector centred on it.
	 */
	private static void drawThickLine (Graphics g, int x, int y, int x2, int y2, int lineWidth)
	{
		if (lineWidth == 1)
		{
			g.drawLine (x, y, x2, y2);
			return;
		}
		double deltaX = x2 - x;
		double deltaY = y2 - y;
		double angle;
		// Vertical lines get angle pi, an offset of (-width, 0); otherwise atan of the slope plus
		// pi/2 is the perpendicular.
		if (x == x2)
		{
			angle = Math.PI;
		}
		else
		{
			angle = Math.atan (deltaY / deltaX) + 1.5707963267948966;
		}
		int xPoints[] = new int[4];
		int yPoints[] = new int[4];
		int xAdj = (int) (lineWidth * Math.cos (angle));
		int yAdj = (int) (lineWidth * Math.sin (angle));
		//
		// Grow the perpendicular offset until it is at least as long as the line width..
		//
		double dist = Math.sqrt ((xAdj + 0) * (xAdj + 0) + (yAdj + 0) * (yAdj + 0));
		// Truncation can shorten the offset: width 3 on a 45 degree down-right line gives (-2, 2),
		// length 2.83, and the sign test takes the else branch, giving (-3, 3), length 4.24.
		while (dist - lineWidth < 0.0D)
		{
			if ((x - x2) * (y - y2) <= 0)
			{
				xAdj++;
				yAdj++;
			}
			else
			{
				xAdj--;
				yAdj++;
			}
			dist = Math.sqrt ((xAdj + 0) * (xAdj + 0) + (yAdj + 0) * (yAdj + 0));
		}
		xPoints[0] = x - xAdj / 2;
		xPoints[1] = x2 - xAdj / 2;
		xPoints[2] = (x2 + xAdj) - xAdj / 2;
		xPoints[3] = (x + xAdj) - xAdj / 2;
		yPoints[0] = y - yAdj / 2;
		yPoints[1] = y2 - yAdj / 2;
		yPoints[2] = (y2 + yAdj) - yAdj / 2;
		yPoints[3] = (y + yAdj) - yAdj / 2;
		g.fillPolygon (xPoints, yPoints, 4);
	}

	private void scalePoints (Point points[], int oldLength, int newLength, boolean xAdjust, int conditionPoint)
	{
		// A zero original length leaves points unchanged, avoiding division by zero.
		if (oldLength == 0)
		{
			return;
		}
		double ratio = (double) newLength / oldLength;
		int i = 0;
		for (Enumeration e = origPoints.elements (); e.hasMoreElements();)
		{
			Point guide = (Point) e.nextElement ();
			Point curPoint = points[i];
			i++;
			if (curPoint.x != -1 && curPoint.y != -1)
			{
				if (xAdjust)
				{
					// Each coordinate is rebuilt from its snapshot as (guide - anchor) * ratio +
					// anchor, rounded, so repeated resizes don't compound rounding errors.
					curPoint.x = guide.x - conditionPoint;
					curPoint.x = (int) (curPoint.x * ratio + conditionPoint + 0.5);
				}
				else
				{
					curPoint.y = guide.y - conditionPoint;
					curPoint.y = (int) (curPoint.y * ratio + conditionPoint + 0.5);
				}
			}
		}
	}

	public Point points[];
	public int pointCount;
	/**
	 * Snapshot of points from captureBounds, index-aligned with points and moved only by
	 * translate.
	 */
	private Vector origPoints;
	public int nWidth;
	private boolean valid;
	private int prevLeft;
	private int prevTop;
	private int prevRight;
	private int prevBottom;
	private int origLeft;
	private int origTop;
	private int origRight;
	private int origBottom;
	public String name;
	public String desc;
	public String xPositions;
	public String yPositions;
	private int screenLeft;
	private int screenTop;
	private int screenRight;
	private int screenBottom;
	private double scaleX;
	private double scaleY;
	private int penWidth;
	public boolean useHeightScale = false;
}
