/*
 * Reads an EditText as an int: empty text gives 0, and Integer.parseInt throws on anything
 * non-numeric.
 */
package welvavia.shopping;

import android.widget.EditText;

public class Parser {

    public static int toInt(EditText edit) {
        String s = edit.getText().toString();
        return (s.length() == 0
                ? 0
                : Integer.parseInt(s));
    }

}
