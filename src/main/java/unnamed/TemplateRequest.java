package unnamed;

/**
 * A request made from a template given as bytes.
 */
public class TemplateRequest extends Request
{
	private final byte[]	template;

	public TemplateRequest( byte[] template )
	{
		// The array is kept as given, so later changes to the caller's array show through.
		this.template = template;
	}
}
