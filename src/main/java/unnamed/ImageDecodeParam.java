/*
 * Passes its three constructor arguments straight to the DecodeParam constructor.
 */
package unnamed;

import com.garlevel.niplj.codec.DecodeParam;

public final class ImageDecodeParam extends DecodeParam {
	public ImageDecodeParam(int format, int decodeAs, int blockSize) {
	    super(format, decodeAs, blockSize);
	}
}
