package unnamed;

/**
 * StampItem : a stamp of the stamp list that AnnotationSet.loadStamps reads.
 */
final class StampItem
{
	StampItem(boolean bitmap, AnnotationSet owner)
	{
	}
}
