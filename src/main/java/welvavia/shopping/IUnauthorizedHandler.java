/*
 * Callback that reacts to an unauthorized state and returns a Boolean.
 */
package welvavia.shopping;

public interface IUnauthorizedHandler {
	public Boolean onHandleUnauthorized ();
}
