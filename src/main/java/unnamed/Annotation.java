package unnamed;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Date;

/**
 * Annotation : the base of every kind of annotation an AnnotationSet reads. An item keeps its
 * corners in image pixels, is laid out for a page by layout and drawn on it by draw.
 */
public abstract class Annotation implements Cloneable
{
	/** The corners X1, Y1, X2, Y2 of the annotation file, in image pixels */
	public int left, top, right, bottom;

	/** The colour as 0xAARRGGBB */
	public int color;

	/** Where the name label is laid out */
	public int nameX, nameY, nameAscent;

	public String timeOrderText, groupId, userId, rights;
	public Date timeOrder;
	public boolean ordered, hidden, clamped;
	public int mouseSensitivity;

	/**
	 * Lays the annotation out for a page scaled by xscale and yscale, of axMax by ayMax.
	 */
	public abstract void layout(double xscale, double yscale, int axMax, int ayMax, float strokeScaling);

	/**
	 * Draws the annotation as it was laid out.
	 */
	public abstract void draw(Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling);

	/**
	 * The name shown beside the annotation: the user who made it.
	 */
	public String getName()
	{
		return userId == null ? "" : userId;
	}

	/**
	 * The rectangle between two corners given in any order.
	 */
	public Rectangle toRectangle(int x1, int y1, int x2, int y2)
	{
		return new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * Is the point on a canvas of width by height?
	 */
	public boolean isInCanvas(int x, int y, int width, int height)
	{
		return x >= 0 && y >= 0 && x <= width && y <= height;
	}

	/**
	 * A stroke width scaled for the page.
	 */
	public int scaleStroke(int width, float scaling)
	{
		return Math.round(width * scaling);
	}

	/**
	 * Brings the annotation inside a page of docWidth by docHeight, once.
	 */
	public void makeWithinPageBounds(int docWidth, int docHeight)
	{
		left = Math.max(0, Math.min(left, docWidth));
		right = Math.max(0, Math.min(right, docWidth));
		top = Math.max(0, Math.min(top, docHeight));
		bottom = Math.max(0, Math.min(bottom, docHeight));
		clamped = true;
	}

	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}
}
