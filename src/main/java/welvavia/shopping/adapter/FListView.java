/*
 * ListView whose invalidateSectionIndexer makes fast scroll pick up changed sections. It turns
 * fast scroll off, notifies the adapter of the change, turns fast scroll back on, and replays the
 * current size through onSizeChanged so fast scroll lays out again.
 */
package welvavia.shopping.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class FListView extends ListView {

	public FListView(Context context)
		{
		super(context);
		}

	public FListView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public void invalidateSectionIndexer()
		{
		super.setFastScrollEnabled(false);

		ListAdapter adapter = getAdapter();

		BaseAdapter ba = null;
		// getAdapter returns a wrapper once headers or footers have been added, and both the
		// wrapped adapter and a direct adapter are cast to BaseAdapter.
		if (adapter instanceof WrapperListAdapter) {
			ba = (BaseAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
			}
		else {
			ba = (BaseAdapter) adapter;
			}

		ba.notifyDataSetChanged();

		super.setFastScrollEnabled(true);

		int w = getWidth();
		int h = getHeight();
		super.onSizeChanged(w, h, w, h);
		}
}
