/*
 * An order-number choice: Value is sent on, and Text is what is shown.
 */
package welvavia.shopping;

public class Ordernummer {

    public String Value;

    public String Text;

    @Override
    public String toString() {
        return Text;
    }

}
