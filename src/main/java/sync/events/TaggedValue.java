/*
 * Holds an arbitrary value together with an optional index and a flag, exposing the value and the
 * flag through getters.
 */
package sync.events;

public class TaggedValue {
	private boolean flagged;
	private Object value;
	/**
	 * -1 means no index was given; only the two-argument constructor replaces it.
	 */
	private int index = -1;
	
	public TaggedValue(Object value) {
		super();
		this.value = value;
	}
	
	public TaggedValue(Object value, int index) {
		super();
		this.value = value;
		this.index = index;
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	
}
