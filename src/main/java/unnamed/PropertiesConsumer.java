/*
 * Reads one image property through the producer-consumer protocol instead of drawing pixels. The
 * constructor registers this consumer with the image's producer and starts production. Colour,
 * size, hint and pixel callbacks are ignored. setProperties keeps an ImageConstants object found
 * in the property table. imageComplete then unregisters the consumer from the same producer.
 */
package unnamed;

/**
 * PropertiesConsumer : The PropertiesConsumer receives Hashtables containing image properties of Image objects that are
 * retrieved and registered using their ImageProducers.
 */
public final class PropertiesConsumer implements java.awt.image.ImageConsumer {
	//variable declarations
	private java.awt.image.ImageProducer producer = null;
	/**
	 * Stays null unless a property table holding a matching ImageConstants value has been
	 * delivered.
	 */
	public ImageConstants properties = null;
	//end variable declarations

        public PropertiesConsumer(java.awt.Image image){
                this.producer = image.getSource();
                producer.startProduction(this);
        }

        public final synchronized void imageComplete(int status){
            if (this.producer != null)
            	producer.removeConsumer(this);
        }

        public final void setColorModel(java.awt.image.ColorModel colorModel){
        }

	public final void setDimensions(int width, int height){
	}

        public final void setHints(int hints){
        }

	public final void setProperties(java.util.Hashtable props){
                java.lang.Object obj = null;

		// Only a value under the key "Properties" that is an ImageConstants is kept. Any other
		// table leaves the previous value in place.
		if ((obj = props.get("Properties")) != null){
			if (obj instanceof ImageConstants){
        			properties = (ImageConstants)obj;
		       }
                }
	}

	public final void setPixels(int x, int y, int width, int height, java.awt.image.ColorModel colorModel, int[] pixels, int pos, int scans){
	}

	public final void setPixels(int x, int y, int width, int height, java.awt.image.ColorModel colorModel, byte[] pixels, int pos, int scans){
	}
}
