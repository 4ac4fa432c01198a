/*
 * An image filter that sets the alpha of every pixel to the given opacity.
 */
package unnamed;

import java.awt.image.RGBImageFilter;

public final class OpacityFilter extends RGBImageFilter
{
  private double opacity = 0.5;
 
  public OpacityFilter (double opacity)
  {
    this.opacity = opacity;
  }

  @Override
  public final int filterRGB(int x, int y, int rgb)
  {
    // An opacity of 0.5 gives alpha 127.
    return (rgb & 0xffffff | ((int)(255.0 * opacity) << 24));
  }
}
