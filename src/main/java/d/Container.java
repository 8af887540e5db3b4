package d;

import f.Size;
import unnamed.ChangeEvent;
import unnamed.ChoiceBox;
import unnamed.Dimension;
import unnamed.HeaderRow;
import unnamed.OffsetGraphics;
import unnamed.TextMeasurer;

/** The look and feel: sizes and paints the parts that components leave to it. */
public class Container
{
	/** Called for a component that joins the look and feel. */
	public void addItem(ChangeEvent item)
	{
	}

	public Size computePreferredSize(ChoiceBox box)
	{
		TextMeasurer f = box.getStyle().getFont();
		return new Size(f.getHeight() * 4, f.getHeight() + 4);
	}

	public int getVerticalInsets()
	{
		return 4;
	}

	/** Paints a scroll indicator for a component; offset and length are fractions of its height. */
	public void paintItem(OffsetGraphics g, ChangeEvent item, float offset, float length)
	{
		if (length >= 1f)
		{
			return;
		}
		int x = item.getX() + item.getWidth() - 3;
		int h = item.getHeight();
		g.setColor(0x018EE8);
		g.fillRect(x, item.getY() + (int)(h * offset), 3, Math.max(4, (int)(h * length)));
	}

	/** The scroll bar painter that lists call. */
	public void paint(OffsetGraphics g, ChangeEvent item, float offset, float length)
	{
		paintItem(g, item, offset, length);
	}

	/** Paints a check box: a box, a tick when checked, the text. */
	public void paint(OffsetGraphics g, HeaderRow box)
	{
		TextMeasurer f = box.getStyle().getFont();
		int s = Math.min(f.getHeight() - 2, Math.max(0, box.getHeight() - 2));
		int x = box.getX() + box.getStyle().getPadding(1);
		int y = box.getY() + (box.getHeight() - s) / 2;
		if (box.hasFocus())
		{
			g.setColor(ThemeManager.get().getColor(5));
			g.fillRect(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		}
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, s, s);
		g.setColor(0x555555);
		g.drawRect(x, y, s, s);
		if (box.isChecked())
		{
			g.drawLine(x + 2, y + s / 2, x + s / 2, y + s - 2);
			g.drawLine(x + s / 2, y + s - 2, x + s - 2, y + 2);
		}
		String text = box.getText();
		if (text != null && text.length() > 0)
		{
			g.setColor(box.hasFocus() ? 0xFFFFFF : box.getStyle().getForeground());
			g.setTextRenderer(f);
			g.drawString(text, x + s + 4, box.getY() + (box.getHeight() - f.getHeight()) / 2);
		}
	}

	public Dimension getPreferredSize(HeaderRow box)
	{
		TextMeasurer f = box.getStyle().getFont();
		String text = box.getText();
		int w = f.getHeight() + 4 + (text == null ? 0 : f.stringWidth(text));
		return new Dimension(w + box.getStyle().getPadding(1) + box.getStyle().getPadding(3), f.getHeight() + 2);
	}
}
