/*
 * Draws a line annotation, solid or dashed, with an arrowhead at one end, at both ends or at
 * neither, scaled to the page. layout must run before draw. It turns the page coordinates into
 * pixels and hides the line when an end falls outside the canvas. It also places the name label
 * and stores the ends with y negated, so draw can do its angle maths with y pointing up. draw
 * renders the shaft and the two wings of each head through drawSegment, which turns each segment
 * into a filled band arrowSize pixels thick and calls intersect to join the wings to the shaft.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class ArrowLine extends Annotation
{
  public int lineWidth, lineStyle;

  /**
   * Stroke thickness in pixels, taken from scaleStroke and never below 1; it also sets the head
   * length to 5 + 2 * arrowSize.
   */
  private int arrowSize;

  private boolean visible = true;

  /**
   * Pixel ends in screen coordinates, used for the shaft.
   */
  private int startX, startY, endX, endY;

  private int headAX = 0, headAY = 0, headBX = 0, headBY = 0;

  /**
   * The same ends with y negated; draw reorders them so x1 <= x2. arrowHeads comes from lineStyle:
   * 2 puts a head at (x1, y1), 3 at (x2, y2) and 4 at both.
   */
  private int x1, y1, x2, y2, arrowHeads;

  /**
   * Set around each wing's drawSegment call: the first wing computes leftPoint and rightPoint, and
   * the second wing reuses them.
   */
  private boolean firstWingPass, secondWingPass;

  private Point leftPoint = new Point(), rightPoint = new Point();

  public boolean useHeightScale = false;

  @Override
  public final void draw(Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
  {
    if(visible)
    {
      g.setColor(Color.getColor("", color));

      // Style 1 draws dashes; any other style draws one solid segment.
      if(lineStyle == 1)
      {
        int i, j, m, n, k, e;
        double f;
        double r2, s2, s3, k2, e2, incr;
        i = startX; j = startY; m = i; n = j;
        k = endX; e = endY;
        incr = 5;
        // Step along the line every 10 pixels, drawing a 5 pixel dash each time.
        r2 = Math.sqrt((k - m) * (k - m) + (e - n) * (e - n));

        // k2/e2 is the step vector 10 pixels along the line and s2/s3 is the 5-pixel dash vector.
        // For (0,0) to (30,0): r2 = 30, k2 = 10 and s2 = 5, and f takes 0, 10 and 20, which gives
        // dashes 0-5, 10-15 and 20-25.
        k2 = (k - m) / (r2 / 10);
        e2 = (e - n) / (r2 / 10);

        s2 = (k - m) / (r2 / incr);
        s3 = (e - n) / (r2 / incr);
        i = 0;
        for(f = 0; f < r2 - incr; f += 10, i++)
        {
          drawSegment(g, (int)(m + k2 * i), (int)(n + e2 * i), (int)(m + k2 * i + s2), (int)(n + e2 * i + s3), arrowSize);
        }
      }
      else
      {
        drawSegment(g, startX, startY, endX, endY, arrowSize);
      }

      int swap;
      // Puts the ends in order so x1 <= x2, and swaps head codes 2 and 3 so each head stays on the
      // same physical end. The swap is stored in the fields, so later draws find it already done.
      if(x1 > x2)
      {
        swap = x1; x1 = x2; x2 = swap;
        swap = y1; y1 = y2; y2 = swap;
        if(arrowHeads == 2)
        {
          arrowHeads = 3;
        }
        else if(arrowHeads == 3)
        {
          arrowHeads = 2;
        }
      }
      boolean goesToTopLeft = false;
      double angle = 0;
      
      // A vertical line has no slope, so its angle is fixed at 90 degrees and flagged for the wing
      // flip below.
      if(x1 == x2)
      {
        angle = 90 * (Math.PI/180);
        goesToTopLeft = true;
      }
      else if(y1 == y2)
      {
        angle = 0;
      }
      else
      {
        // atan gives an angle between -90 and 90 degrees, which covers every direction here
        // because x1 < x2.
        angle = (y2 - y1) / (double)(x2 - x1);
        angle = Math.atan(angle);
      }
      // Each wing is arrowLength long and set 30 degrees to either side of the line. With
      // arrowSize 1 on a horizontal line, arrowLength is 7, endX1 = endX2 = 6, endY1 = 3 and endY2
      // = -3.
      double afterAngle = angle + (30 * (Math.PI/180));
      double beforeAngle = angle - (30 * (Math.PI/180));

      int arrowLength = 5 + arrowSize * 2;
      int endX1 = (int)(arrowLength * Math.cos(afterAngle));
      int endY1 = (int)(arrowLength * Math.sin(afterAngle));
      int endX2 = (int)(arrowLength * Math.cos(beforeAngle));
      int endY2 = (int)(arrowLength * Math.sin(beforeAngle));

      boolean bExtend = (y1 < y2) ? true : false;

      if(arrowHeads == 2 || arrowHeads == 4)
      {
        headAX = x1 + endX1;
        headAY = y1 + endY1;
        headBX = x1 + endX2;
        headBY = y1 + endY2;

        // On a vertical line that runs downward in y-up space, the wing offsets would point up,
        // away from the shaft, so their y values are mirrored.
        if(!bExtend && goesToTopLeft)
        {
          headAY = y1 - endY1;
          headBY = y1 - endY2;
        }

        firstWingPass = true;
        // y is negated again to return to screen coordinates for drawing.
        drawSegment(g, x1, -y1, headAX, -headAY, arrowSize);
        secondWingPass = true;
        drawSegment(g, x1, -y1, headBX, -headBY, arrowSize);
        secondWingPass = false;
        firstWingPass = false;
      }
      if(arrowHeads == 4 || arrowHeads == 3)
      {
        // At the far end the offsets are subtracted, so the wings point back along the line.
        int tailAX = x2 - endX1;
        int tailAY = y2 - endY1;
        int tailBX = x2 - endX2;
        int tailBY = y2 - endY2;

        if(!bExtend && goesToTopLeft)
        {
          tailAY = y2 + endY1;
          tailBY = y2 + endY2;
        }

        firstWingPass = true;
        drawSegment(g, x2, -y2, tailAX, -tailAY, arrowSize);
        secondWingPass = true;
        drawSegment(g, x2, -y2, tailBX, -tailBY, arrowSize);
        secondWingPass = false;
        firstWingPass = false;
      }
    }
  }

  private void drawSegment(Graphics g, int x1, int y1, int x2, int y2, int arrowSize)
  {
    // At size 1 no band is needed and a plain line is enough.
    if(arrowSize == 1)
    {
      g.drawLine(x1, y1, x2, y2);
      return;
    }

    // Draws the thin centre line, except when the whole arrow collapses to a single point.
    if(this.x1 != this.x2 || this.y1 != this.y2)
    {
      g.drawLine(x1, y1, x2, y2);
    }
    double rise = y2 - y1;
    double run = x2 - x1;

    double angle;
    if(x1 == x2)
    {
      angle = 90 * (Math.PI/180);
    }else{
      angle = Math.atan(rise / run);
    }
    // Adding 90 degrees makes (Px, Py) perpendicular to the segment.
    angle += 90 * (Math.PI/180);

    // Px and Py are the coords of one side of our direction line, the
    // other side is the same as o[x]/o[y].
    int Px = (int)(arrowSize * Math.cos(angle));
    int Py = (int)(arrowSize * Math.sin(angle));

    double r = 0.0;
    // Truncating to int can leave the perpendicular shorter than arrowSize, so it is lengthened
    // one pixel per step until it reaches arrowSize.
    while((r = Math.sqrt(((Px - 0) * (Px - 0)) + ((Py - 0) * (Py - 0)))) - arrowSize < 0)
    {
      // We want Px to be on a hypotenuse that is opposite to the angle
      // between x1,y1 and x2,y2. In other words, 1 and 3 are positive,
      // 2 and 4 are negative...
      //      |
      //    1 | 2
      //  -------
      //    3 | 4
      //      |
      if((x1 - x2) * (y1 - y2) <= 0)
      {
        Px++;
        Py++;
      }else{
        Px--;
        Py++;
      }
    }
    // ALSO the length of OUR hypotenuse must be greater than arrowSize.

    // o[x],o[y] is our origin for drawing our polygon.
    int oX = Px / 2;
    // Halving centres the band on the segment, so it spans from -o to P - o.
    int oY = Py / 2;

    // Wing passes build the band from the points where the wing's two edges cross the shaft, so
    // the wing meets the shaft with no gap. The second wing reuses those points and also fills the
    // band again with the corners swapped.
    if(firstWingPass)
    {
      if(this.x1 != this.x2 || this.y1 != this.y2)
      {
        if(!secondWingPass)
        {
          // Math.abs undoes the y negation of the stored ends.
          Rectangle lineSegment = new Rectangle(this.x1, Math.abs(this.y1), this.x2, Math.abs(this.y2));
          Rectangle linesegInner = new Rectangle(x1 - oX, y1 - oY, x2 - oX, y2 - oY);
          Rectangle linesegOuter = new Rectangle(x1 + (Px - oX), y1 + (Py - oY),
                                                 x2 + (Px - oX), y2 + (Py - oY));
          leftPoint = intersect(lineSegment, linesegInner);
          rightPoint = intersect(lineSegment, linesegOuter);
        }
        g.fillPolygon(new int[] {Math.abs(leftPoint.x), x2 - oX, x2 + (Px - oX), Math.abs(rightPoint.x)},
                      new int[] {Math.abs(leftPoint.y), y2 - oY, y2 + (Py - oY), Math.abs(rightPoint.y)}, 4);
        if(secondWingPass)
        {
          g.fillPolygon(new int[] {Math.abs(rightPoint.x), x2 - oX, x2 + (Px - oX), Math.abs(leftPoint.x)},
                        new int[] {Math.abs(rightPoint.y), y2 - oY, y2 + (Py - oY), Math.abs(leftPoint.y)}, 4);
        }
      }
    }
    else
    {
      // A plain segment is drawn as a parallelogram offset along the perpendicular.
      g.fillPolygon(new int[] {x1 - oX, x2 - oX, x2 + (Px - oX), x1 + (Px - oX)},
                    new int[] {y1 - oY, y2 - oY, y2 + (Py - oY), y1 + (Py - oY)}, 4);
    }
  }

  // Each rectangle holds a segment as (x1, y1, x2, y2); returns where the two lines cross.
  private static Point intersect(Rectangle a, Rectangle b)
  {
    Point c = new Point();

    int a1, a2, b1, b2;
    int c1, c2;

    // a1, a2 and c1 are the coefficients of line a written as a1*x + a2*y = c1; b1, b2 and c2 do
    // the same for line b.
    a1 = a.y - a.height;
    a2 = a.width - a.x;
    b1 = b.y - b.height;
    b2 = b.width - b.x;

    c1 = (a.width * a.y) - (a.x * a.height);
    c2 = (b.width * b.y) - (b.x * b.height);

    // Uses Cramer's rule in integer arithmetic, so the result is truncated; a zero determinant,
    // meaning parallel lines, leaves that coordinate at 0.
    if((a1 * b2) - (b1 * a2)!=0) c.x = (int)((c1 * b2 - c2 * a2) / (a1 * b2 - b1 * a2));
    if((b1 * a2) - (a1 * b2)!=0) c.y = (int)((c1 * b1 - c2 * a1) / (b1 * a2 - a1 * b2));

    return c;
  }

  @Override
  public final void layout(double xscale, double yscale, int pageWidth, int pageHeight, float strokeScaling)
  {
    Rectangle tmpRect;
    tmpRect = toRectangle(left, top, right, bottom);

    int incr = lineWidth / 2;
    if(incr<=1) incr = 1;
    tmpRect.x -= incr / 2; tmpRect.y -= incr / 2; tmpRect.width += incr; tmpRect.height+=incr;
    Font f = new Font("Arial", Font.BOLD, 10);
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    FontMetrics fm = toolkit.getFontMetrics(f);
    // Label metrics come from a 10-point bold Arial font.
    int fmHeight = fm.getHeight(), fmWidth = fm.stringWidth(getName());

    // The label goes near one end, chosen by the direction the line runs. A line whose two ends
    // coincide matches no case and keeps the previous nameX and nameY.
    if(right > left && top > bottom)
    {
      nameX = left + lineWidth;
      nameY = top + fmHeight;
    }
    else if(right > left && top < bottom)
    {
      nameX = right - fmWidth;
      nameY = bottom + fmHeight;
    }
    else if(right > left && top == bottom)
    {
      nameX = right - fmWidth;
      nameY = bottom + fmHeight;
    }
    else if(right < left && top > bottom)
    {
      nameX = left - fmWidth;
      nameY = top + fmHeight;
    }
    else if(right < left && top < bottom)
    {
      nameX = right + lineWidth;
      nameY = bottom + fmHeight;
    }
    else if(right < left && top == bottom)
    {
      nameX = left - fmWidth;
      nameY = bottom + fmHeight;
    }
    else if(left == right && top > bottom)
    {
      nameX = left - fmWidth;
      nameY = top;
    }
    else if(left == right && top < bottom)
    {
      nameX = left - fmWidth;
      nameY = bottom;
    }
    nameAscent = fm.getAscent();
    // With useHeightScale set, the stroke follows the vertical zoom instead of strokeScaling.
    if(useHeightScale) strokeScaling = (float)yscale;

    startX = (int)(left * xscale); endX = (int)(right * xscale);
    startY = (int)(top * yscale); endY = (int)(bottom * yscale);
    arrowSize = scaleStroke(lineWidth, strokeScaling);
    if(arrowSize<=1) arrowSize = 1;
    // If either end is off the canvas the whole line is hidden, and the coordinates draw uses keep
    // their old values.
    if(!isInCanvas(startX, startY, pageWidth, pageHeight))
    {
      visible = false;
      return;
    }
    if(!isInCanvas(endX, endY, pageWidth, pageHeight))
    {
      visible = false;
      return;
    }

    visible = true;
    // Negating y lets draw work with y-up angles; draw negates it back when it paints.
    y1 = -startY; y2 = -endY; x1 = startX; x2 = endX;
    arrowHeads = lineStyle;
  }
}
