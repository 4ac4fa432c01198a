package unnamed;

import com.garlevel.niplj.codec.DecodeParam;

public final class BmpDecodeParam extends DecodeParam{

	public BmpDecodeParam(int PktCount){
		super(PktCount);
	}

}
