/*
 * Takes a status flag and an AnnotationSet in its constructor but stores neither.
 */
package unnamed;

final class ReaderOptions {
	public ReaderOptions(boolean status, AnnotationSet annotationSet) {
	}
}
