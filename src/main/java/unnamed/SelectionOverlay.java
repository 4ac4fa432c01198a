/*
 * Draws a rectangle of the annotation's colour, passed through a 0.5 OpacityFilter, over a scaled
 * view. layout must run before draw. It scales the left, top, right and bottom edges and hides the
 * overlay when isInCanvas rejects either corner. Otherwise it builds the filled image, which draw
 * then paints at the scaled top-left corner. When every edge and the box size are positive, layout
 * also places the name label at the bottom-right of the unscaled box.
 */
package unnamed;

public final class SelectionOverlay extends Annotation{
	//variable declarations
	private java.awt.Rectangle bounds = null;
	/**
	 * Set by each layout call; draw paints nothing while false.
	 */
	private boolean visible = true;
	private java.awt.Image image = null;
	private boolean cancelled = false;
	//end variable declarations

	@Override
	public final void draw(java.awt.Graphics g, double xscale, double yscale, int axMax, int ayMax, float strokeScaling){
            //check that the overlay is visible at the specified position
            if (visible == false)
		return;

            g.drawImage(image, bounds.x, bounds.y, null);
	}

	@Override
	public final void layout(double xscale, double yscale, int axMax, int ayMax, float strokeScaling){
            //find label's position
            if (left > 0 && top > 0 && right - left > 0 && bottom - top > 0){
                java.awt.Rectangle labelBounds = toRectangle(left, top, right, bottom);
                java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, 10);

                java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
		java.awt.FontMetrics metrics = toolkit.getFontMetrics(font);
                int textWidth = metrics.stringWidth(getName());

                // Right-aligns the name text with the box's right edge and puts it level with the
                // bottom edge.
                nameX = labelBounds.x + labelBounds.width - textWidth;
                nameY = labelBounds.y + labelBounds.height;

                nameAscent = metrics.getAscent();
            }

            // Casts truncate, so left 15 at xscale 1.5 gives 22.
            int layoutLeft = (int)(left * xscale);
            int layoutRight = (int)(right * xscale);
            int layoutTop = (int)(top * yscale);
            int layoutBottom = (int)(bottom * yscale);

            //if overlay is not inside the display region then it will not be visible
            if (isInCanvas(layoutLeft, layoutTop, axMax, ayMax) == false){
                visible = false;
		return;
            }

            if (isInCanvas(layoutRight, layoutBottom, axMax, ayMax) == false){
		visible = false;
		return;
            }
            visible = true;
            //translate displayed coordinates into bounds
            bounds = toRectangle(layoutLeft, layoutTop, layoutRight, layoutBottom);

            //create selection overlay
            java.awt.Toolkit tool = java.awt.Toolkit.getDefaultToolkit();
            java.awt.image.ImageProducer producer1 = null;
            OpacityFilter opacity = new OpacityFilter(0.5);
            // One pixel more each way than the rectangle's width and height: a 10 by 4 bounds
            // needs 11 * 5 = 55 pixels, each set to the colour value.
            int[] rgbArray = new int[(bounds.width + 1) * (bounds.height + 1)];

            for (int i = 0 ; i < (bounds.width + 1) * (bounds.height + 1) ; i++)
            	rgbArray[i] =  color;

            // Scan stride equals the row width, so rows are packed with no gaps.
            java.awt.image.MemoryImageSource source = new java.awt.image.MemoryImageSource(bounds.width + 1, bounds.height + 1, rgbArray, 0, bounds.width + 1);
            image = tool.createImage(source);
            producer1 = image.getSource();
            // The image kept for drawing is the solid image after OpacityFilter with 0.5.
            image = tool.createImage(new java.awt.image.FilteredImageSource(producer1, opacity));
	}
}
