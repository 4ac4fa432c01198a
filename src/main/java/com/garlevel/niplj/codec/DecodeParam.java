package com.garlevel.niplj.codec;

/**
 * DecodeParam.
 *
 * This class holds parameters for decoding an image.
 */

public class DecodeParam
{

    /**
     * Type in which the decoded data is delivered.
     */
    private int decodeAs = 0;
    /**
     * Defaults to 1 when the one-argument constructor is used. The two-argument constructors leave
     * blockSize at 20.
     */
    private int format = 1;

    /**
     * blockSize specifies number of rows to be decoded at a time.
     * Default is 20 rows
     */
    protected int blockSize = 20;

    /**
     * Create a DecodeParam object.
     *
     * @param format
     *            Format in which image should be decoded
     * @param as
     *            Type of decoded data
     * @param blockSize
     *            Set the number of rows of image to be decoded at a time
     */
    public DecodeParam(int format, int as,int blockSize)
    {
        this.format = format;
        this.blockSize = blockSize;
        this.decodeAs = as;
    }

    /**
     * Create a DecodeParam object.
     * @param format
     *            Format in which image should be decoded
     * @param as
     *            Type of decoded data
     */
    public DecodeParam(int format, int as)
    {
        this.decodeAs = as;
        this.format = format;
    }

    /**
     * Create a DecodeParam object.
     * @param as
     *            Type of decoded data
     */
    public DecodeParam(int as)
    {
        this.decodeAs = as;
    }


    /**
     * Image format.
     * @return int
     */
    public final int getFormat()
    {
        return this.format;
    }

    /**
     * Integer value indicating DecodeAs type.
     * @return int
     */
    public final int getDecodeAs()
    {
        return this.decodeAs;
    }

    /**
     * Integer value indicating number of rows of image to be decoded at a time.
     * @return int
     */
    public final int getBlockSize()
    {
        return this.blockSize;
    }

}
