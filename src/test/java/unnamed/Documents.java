package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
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
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (!compression.equals("-")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionType(compression);
			}
			writer.prepareWriteSequence(null);
			for (BufferedImage page : pages) {
				IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(page), param);
				TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
				BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
				long[][] dpi = { { 96, 1 } };
				directory.addTIFFField(new TIFFField(tags.getTag(282), TIFFTag.TIFF_RATIONAL, 1, dpi));
				directory.addTIFFField(new TIFFField(tags.getTag(283), TIFFTag.TIFF_RATIONAL, 1, dpi));
				directory.addTIFFField(new TIFFField(tags.getTag(296), 2));
				directory.addTIFFField(new TIFFField(tags.getTag(278), 16));
				if (compression.equals("CCITT T.4")) {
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

	static File write(File file, String format, BufferedImage image) throws Exception {
		ImageIO.write(image, format, file);
		return file;
	}
}
