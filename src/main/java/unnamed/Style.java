package unnamed;

/** A background painter. */
public interface Style
{
	void paint(OffsetGraphics g, int x, int y, int w, int h);
}
