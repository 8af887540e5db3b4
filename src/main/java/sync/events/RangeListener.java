/*
 * Single-method callback that receives a range as start and end ints.
 */
package sync.events;

public interface RangeListener {

	void onRange(int start, int end);

}
