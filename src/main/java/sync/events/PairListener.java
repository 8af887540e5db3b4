/*
 * Single-method callback that receives a pair of int values, left and right.
 */
package sync.events;

public interface PairListener {

	public void onPair(int left, int right);

}
