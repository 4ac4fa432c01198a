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

  private int color;

  @Override
  public final void draw(Graphics g, double hr, double vr, int pw, int ph, float ir)
  {
    if(visible)
    {
      g.setColor(Color.getColor("", this.color));
      g.fillRect(bounds.x, bounds.y, bounds.width+1, bounds.height+1);
    }
  }

  @Override
  public final void update(double rhs, double rvs, int pw, int ph, float ir)
  {
    if(fromX > 0 && fromY > 0 && toX - fromX > 0 && toY - fromY > 0)
    {
      Rectangle tmpRect = toBounds(fromX, fromY, toX, toY);
      Font f = new Font("Arial", Font.BOLD, 10);
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      FontMetrics fm = toolkit.getFontMetrics(f);
      textX = tmpRect.x + tmpRect.width - fm.stringWidth(getText());
      textY = tmpRect.y + tmpRect.height;
      fm.stringWidth(getText());
      fm.getHeight();
      textAscent = fm.getAscent();
    }

    int tx1 = (int)(fromX * rhs), tx2 = (int)(toX * rhs),
      ty1 = (int)(fromY * rvs), ty2 = (int)(toY * rvs);

    if(!isOnPage(tx1, ty1, pw, ph))
    {
      visible = false;
      return;
    }
    if(!isOnPage(tx2, ty2, pw, ph))
    {
      visible = false;
      return;
    }

    Color color = Color.getColor("", this.colorValue);

    this.color = (int)((0xFFFFFF & (color.getRGB() | 0xFF000000)));

    bounds = toBounds(tx1, ty1, tx2, ty2);
  }
}
