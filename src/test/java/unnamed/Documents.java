package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/** Writes test documents with the JDK's image writers. */
final class Documents {

	/**
	 * Writes the pages as a TIFF at 96 dpi in strips of 16 rows, with a compression of the JDK's
	 * TIFF writer ("-" for none), and the option as T4Options (T.4) or, where not 0, predictor.
	 */
	static File tiff(File file, String compression, int option, BufferedImage... pages) throws Exception {
		// prepareWriteSequence and writeToSequence put all pages in one file.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// With "-" the default compression of the param is left as it is.
			if (!compression.equals("-")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
			}
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages) {
				// Metadata is built per page, so pages of different image types each get their own
				// tags.
				IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
				TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
				BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
				// Tags 282 and 283 are XResolution and YResolution at 96/1, 296 ResolutionUnit 2
				// (inch), 278 RowsPerStrip 16.
				long[][] dpi = { { 96, 1 } };
				directory.addTIFFField(new TIFFField(tags.getTag(282), TIFFTag.TIFF_RATIONAL, 1, dpi));
				directory.addTIFFField(new TIFFField(tags.getTag(283), TIFFTag.TIFF_RATIONAL, 1, dpi));
				directory.addTIFFField(new TIFFField(tags.getTag(296), 2));
				directory.addTIFFField(new TIFFField(tags.getTag(278), 16));
				if (compression.equals("CCITT T.4")) {
					// T4Options (292) is written as a LONG; the predictor (317) is added only when
					// the option is not 0.
					directory.addTIFFField(new TIFFField(tags.getTag(292), TIFFTag.TIFF_LONG, 1, new long[] { option }));
				} else if (option != 0) {
					directory.addTIFFField(new TIFFField(tags.getTag(317), option));
				}
				writer.writeToSequence(new IIOImage(page, null, directory.getAsMetadata()), param);
			}
			writer.endWriteSequence();
		}
		return file;
	}

	/**
	 * Rewrites the entry of a tag in the first IFD of a TIFF the JDK wrote (big-endian): its tag,
	 * type and value (a SHORT's in the first two bytes of the value field).
	 */
	static File patchEntry(File file, int tag, int newTag, int newType, int newValue) throws Exception {
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// The first IFD's offset is at byte 4; the IFD starts with a count of 12-byte entries:
		// tag, type, count, value.
		int ifd = bytes.getInt(4);
		for (int entry = ifd + 2; entry < ifd + 2 + 12 * bytes.getShort(ifd); entry += 12) {
			if (bytes.getShort(entry) == (short) tag) {
				bytes.putShort(entry, (short) newTag).putShort(entry + 2, (short) newType);
				if (newType == 3) {
					// In a big-endian file a SHORT value fills the first two bytes of the value
					// field; the other two are cleared.
					bytes.putShort(entry + 8, (short) newValue).putShort(entry + 10, (short) 0);
				} else {
					bytes.putInt(entry + 8, newValue);
				}
			}
		}
		Files.write(file.toPath(), bytes.array());
		return file;
	}

	static File write(File file, String format, BufferedImage image) throws Exception {
		ImageIO.write(image, format, file);
		return file;
	}
}
