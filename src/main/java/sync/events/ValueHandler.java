/*
 * Single-method callback that receives each TaggedValue to be handled.
 */
package sync.events;

public interface ValueHandler {

	public void handle(TaggedValue value);

}
