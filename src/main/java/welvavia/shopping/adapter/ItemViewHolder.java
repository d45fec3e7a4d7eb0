/*
 * Row holder: getView fills item and progress, the two ViewSwitcher children.
 */
package welvavia.shopping.adapter;

import android.view.View;

public abstract class ItemViewHolder {
	public View progress;
	public View item;
	public int position;
	}
