package unnamed;

public final class SelectionOverlay extends Annotation{
	//variable declarations
	private java.awt.Rectangle bounds = null;
	private boolean visible = true;
	private java.awt.Image image = null;
	private boolean cancelled = false;
	//end variable declarations

	@Override
	public final void draw(java.awt.Graphics g, double widthRatio, double heightRatio, int topIndex, int leftIndex, float zoomRatio){
            //check that the overlay is visible at the specified position
            if (visible == false)
		return;

            g.drawImage(image, bounds.x, bounds.y, null);
	}

	@Override
	public final void layout(double widthRatio, double heightRatio, int topIndex, int leftIndex, float zoomRatio){
            //find label's position
            if (left > 0 && top > 0 && right - left > 0 && bottom - top > 0){
                java.awt.Rectangle labelBounds = toRectangle(left, top, right, bottom);
                java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, 10);

                java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
		java.awt.FontMetrics metrics = toolkit.getFontMetrics(font);
                int textWidth = metrics.stringWidth(getName());

                nameX = labelBounds.x + labelBounds.width - textWidth;
                nameY = labelBounds.y + labelBounds.height;

                textWidth = metrics.stringWidth(getName());
		int textHeight = metrics.getHeight();
                nameAscent = metrics.getAscent();
            }

            int layoutLeft = (int)(left * widthRatio);
            int layoutRight = (int)(right * widthRatio);
            int layoutTop = (int)(top * heightRatio);
            int layoutBottom = (int)(bottom * heightRatio);

            //if overlay is not inside the display region then it will not be visible
            if (isInCanvas(layoutLeft, layoutTop, topIndex, leftIndex) == false){
                visible = false;
		return;
            }

            if (isInCanvas(layoutRight, layoutBottom, topIndex, leftIndex) == false){
		visible = false;
		return;
            }
            visible = true;
            //translate displayed coordinates into bounds
            bounds = toRectangle(layoutLeft, layoutTop, layoutRight, layoutBottom);

            //create selection overlay
            java.awt.Toolkit tool = java.awt.Toolkit.getDefaultToolkit();
            java.awt.image.ImageProducer producer1 = null;
            java.awt.image.ImageProducer producer = null;
            int[] rgbArray = null;
            OpacityFilter opacity = new OpacityFilter(0.5);
            rgbArray = new int[(bounds.width + 1) * (bounds.height + 1)];

            for (int i = 0 ; i < (bounds.width + 1) * (bounds.height + 1) ; i++)
            	rgbArray[i] =  color;

            java.awt.image.MemoryImageSource source = new java.awt.image.MemoryImageSource(bounds.width + 1, bounds.height + 1, rgbArray, 0, bounds.width + 1);
            image = tool.createImage((java.awt.image.ImageProducer)source);
            producer1 = image.getSource();
            image = tool.createImage((java.awt.image.ImageProducer)new java.awt.image.FilteredImageSource(producer1, opacity));
	}
}
