package unnamed;

import com.garlevel.niplj.codec.DecodeParam;

public final class ImageDecodeParam extends DecodeParam {
	public ImageDecodeParam(int init_size, int decodeFormat, int imageFormat) {
	    super(init_size, decodeFormat, imageFormat);
	}
}
