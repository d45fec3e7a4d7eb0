/*
 * ArrayAdapter over Ordernummer items; each row shows the item's toString, which is its Text.
 */
package welvavia.shopping;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class OrdernummerAdapter extends ArrayAdapter<Ordernummer> {

    public OrdernummerAdapter(Context context, int textViewResourceId, List<Ordernummer> objects) {
        super(context, textViewResourceId, objects);
    }

}
