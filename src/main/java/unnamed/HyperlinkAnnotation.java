package unnamed;


/**
 * HyperlinkAnnotation : a link's text, underlined, in its font and colour in its box.
 */
public final class HyperlinkAnnotation extends TextAnnotation
{
	public HyperlinkAnnotation ()
	{
		super (false, false, null, null);
	}

	@Override
	public final void layout (double xscale, double yscale, int axMax, int ayMax, float strokeScaling)
	{
		underlined = 1;
		super.layout (xscale, yscale, axMax, ayMax, strokeScaling);
	}

	public String hyperlinkName;
	public String hyperlinkText;
}
