package a;

import unnamed.ChangeEvent;
import unnamed.ChoiceBox;

/**
 * Gives the component that shows one value of a choice box.
 */
public interface ItemRenderer
{
	public ChangeEvent render(ChoiceBox box, Object value, int index, boolean selected);
}
