/*
 * Draws a filled rectangle annotation in a solid colour. layout must run first: it scales the
 * corners to pixels, places the name label and hides the rectangle when a corner lies off the
 * canvas.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class RectangleAnnotation extends Annotation
{
  private Rectangle bounds;

  private boolean visible = true;

  private int rgb;

  @Override
  public final void draw(Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
  {
    if(visible)
    {
      g.setColor(Color.getColor("", this.rgb));
      // One pixel is added to the width and height so the right and bottom edges get filled.
      g.fillRect(bounds.x, bounds.y, bounds.width+1, bounds.height+1);
    }
  }

  @Override
  public final void layout(double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
  {
    // The label goes at the bottom right, right-aligned, but only for a rectangle with positive
    // coordinates and non-zero size; otherwise the earlier label position stays.
    if(left > 0 && top > 0 && right - left > 0 && bottom - top > 0)
    {
      Rectangle tmpRect = toRectangle(left, top, right, bottom);
      Font f = new Font("Arial", Font.BOLD, 10);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      FontMetrics fm = toolkit.getFontMetrics(f);
      nameX = tmpRect.x + tmpRect.width - fm.stringWidth(getName());
      nameY = tmpRect.y + tmpRect.height;
      nameAscent = fm.getAscent();
    }

    int tx1 = (int)(left * xscale), tx2 = (int)(right * xscale),
      ty1 = (int)(top * yscale), ty2 = (int)(bottom * yscale);

    if(!isInCanvas(tx1, ty1, axMax, ayMax))
    {
      visible = false;
      return;
    }
    if(!isInCanvas(tx2, ty2, axMax, ayMax))
    {
      visible = false;
      return;
    }

    visible = true;
    Color color = Color.getColor("", this.color);

    // Keeps only the 24 RGB bits, dropping alpha.
    this.rgb = 0xFFFFFF & (color.getRGB() | 0xFF000000);

    bounds = toRectangle(tx1, ty1, tx2, ty2);
  }
}
