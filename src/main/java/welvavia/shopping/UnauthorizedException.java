/*
 * Checked exception that only declares a serialVersionUID.
 */
package welvavia.shopping;

public class UnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

}
