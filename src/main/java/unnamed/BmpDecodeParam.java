/*
 * Decode parameters for BMP, passing decodeAs on to DecodeParam.
 */
package unnamed;

import com.garlevel.niplj.codec.DecodeParam;

public final class BmpDecodeParam extends DecodeParam{

	public BmpDecodeParam(int decodeAs){
		super(decodeAs);
	}

}
