// Stand-in for the printer, which can't be had here: the one print service this lookup
// registers (stubs/META-INF/services/javax.print.PrintServiceLookup) renders each page it is
// given on white, one pixel per point, and writes it as a PNG file, numbered in print order,
// into the folder named by the system property "printed.dir" (default "printed").
package printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Offers one print service for Pageable and Printable documents and writes each page as a PNG file
 * rather than sending it to a printer; print renders pages until their count is reached or the
 * Printable answers NO_SUCH_PAGE, and numbers each file by how many files the folder already
 * holds.
 */
public class PngPrintServiceLookup extends PrintServiceLookup {

	private static final PrintService PRINTER = new PngPrinter();

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return flavor == null || PRINTER.isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { PRINTER };
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService() {
		return PRINTER;
	}

	static class PngPrinter implements PrintService {

		private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				DocFlavor.SERVICE_FORMATTED.PRINTABLE };

		public String getName() {
			return "PNG printer";
		}

		public DocPrintJob createPrintJob() {
			return new PngPrintJob(this);
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		public PrintServiceAttributeSet getAttributes() {
			return new HashPrintServiceAttributeSet();
		}

		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return null;
		}

		public DocFlavor[] getSupportedDocFlavors() {
			return FLAVORS.clone();
		}

		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return flavor.equals(FLAVORS[0]) || flavor.equals(FLAVORS[1]);
		}

		public Class<?>[] getSupportedAttributeCategories() {
			return new Class<?>[0];
		}

		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor,
				AttributeSet attributes) {
			return null;
		}

		public boolean isAttributeValueSupported(Attribute value, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}
	}

	static class PngPrintJob implements DocPrintJob {

		private final PrintService service;

		PngPrintJob(PrintService service) {
			this.service = service;
		}

		public PrintService getPrintService() {
			return service;
		}

		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		/**
		 * Listeners are dropped here, so no job events ever arrive, unlike a JDK print job, which
		 * reports job events to them.
		 */
		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		/**
		 * The request attributes are ignored here, unlike a JDK printer service, which honours
		 * settings such as copies.
		 */
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			try {
				Object data = doc.getPrintData();
				Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
				int pages = pageable == null ? Pageable.UNKNOWN_NUMBER_OF_PAGES : pageable.getNumberOfPages();
				for (int i = 0; pages == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < pages; i++) {
					PageFormat format = pageable == null ? new PageFormat() : pageable.getPageFormat(i);
					Printable printable = pageable == null ? (Printable) data : pageable.getPrintable(i);
					BufferedImage page = new BufferedImage((int) Math.ceil(format.getWidth()),
							(int) Math.ceil(format.getHeight()), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = page.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, page.getWidth(), page.getHeight());
					g.setColor(Color.BLACK);
					int result = printable.print(g, format, i);
					g.dispose();
					if (result == Printable.NO_SUCH_PAGE) {
						return;
					}
					File folder = new File(System.getProperty("printed.dir", "printed"));
					folder.mkdirs();
					File file = new File(folder, String.format("page-%03d.png", folder.list().length + 1));
					ImageIO.write(page, "png", file);
					System.out.println("printed " + file);
				}
			} catch (Exception e) {
				throw new PrintException(e);
			}
		}
	}
}
