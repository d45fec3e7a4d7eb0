/*
 * Holds the push-message permission name as a string constant.
 */
package welvavia.shopping;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "welvavia.shopping.permission.C2D_MESSAGE";
    }
}
