/*
 * Backs a ListView whose rows are loaded in pages on demand. setListInfo sizes a sparse
 * VirtualListHashtable from Count and stores the first page. getView shows a progress view for
 * each row not loaded yet and asks for a page around the visible area. At most one MyTask runs at
 * a time: it calls the subclass's getItemsResult off the UI thread, stores the items through
 * setItem, and on completion invalidates the list so the rows bind again.
 */
package welvavia.shopping.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.util.concurrent.RejectedExecutionException;

public abstract class VirtualAdapter<T extends VirtualItem,H extends ItemViewHolder> extends BaseAdapter implements ListAdapter {

	VirtualAdapter<T,H>.MyTask	task;
	/**
	 * Start index of a page that was asked for while a task covering other rows was being
	 * cancelled; -1 when none is pending.
	 */
	int nextTaskPosition = -1;
	protected VirtualList<T>	items;
	Context	context;
	View headerView;
	int itemResId;
	int itemProgressResId;
	protected ListView	list;
	protected int	pageSize = 20;
	public VirtualListInfo<T>	listInfo;
	/**
	 * Rows shown ahead of the data, so adapter position p maps to item index p - headerRowCount.
	 */
	public int headerRowCount = 0;
	
	protected VirtualAdapter(Context context, ListView list, int itemResourceId, int itemProgressResourceId) {
		super();
		this.context = context;
		this.itemResId = itemResourceId;
		this.itemProgressResId = itemProgressResourceId;
		this.list = list;
		}

	public VirtualList<T> setListInfo(VirtualListInfo<T> listInfo) {
		items = new VirtualListHashtable<T>(listInfo.Count);
		setItemsResult(listInfo.getItems());
		return items;
		}

	@Override
	public int	getCount() {
		return (items != null ? items.size() : 0) + headerRowCount;
		}

	@Override
	public long	getItemId(int position) {
		return position - headerRowCount;
		}

	@Override
	public T	getItem(int position) {
		return items.get(position);
		}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// Header positions get no view built here; convertView is returned as given.
		if (position >= headerRowCount) {
			int index = position - headerRowCount;
			T item = getItem(index);

			// A recycled view without a holder tag is rebuilt as a ViewSwitcher with the item
			// layout as its first child and the progress layout as its second.
			if (v == null || v.getTag() == null) {
				ViewSwitcher vs = new ViewSwitcher(getContext());
				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View vItem = vi.inflate(itemResId, null);
				vs.addView(vItem);
				ItemViewHolder vh = onCreateViewHolder(vItem);
				vh.item = vItem;

				View vProgress = vi.inflate(itemProgressResId, null);
				vs.addView(vProgress);
				vs.setTag(vh);
				vh.progress = vProgress;
				
				v = vs;
				}

			@SuppressWarnings("unchecked")
			H vh = (H)v.getTag();
			vh.position = index;
			v.setId(index);
			ViewSwitcher vs = (ViewSwitcher)v;

			// pas nu de data toe
			if (item != null) {
				bind(vh, item);
				// getNextView is the child not currently shown, so showNext runs only when that
				// child is the one needed.
				if (vs.getNextView() == vh.item)
					vs.showNext();
				}
			else {
				// voortgang tonen en items opvragen als de data nog niet beschikbaar is
				if (vs.getNextView() == vh.progress)
					vs.showNext();
				
				// Example: first visible position 12 with one header row gives start 8 and a
				// request for [8, 29).
				int start = Math.max(0, list.getFirstVisiblePosition() - headerRowCount - 3);
				requestItems(start, start + pageSize + 1);
				}
			}

		return v;
		}

	protected abstract void bind(H vh, T item);
	
	protected abstract ItemViewHolder	onCreateViewHolder(View view);
	
	private Context	getContext() {
		return context;
		}
	
	/**
	 * A running task that already covers startIndex is left alone. Otherwise it is cancelled and
	 * onTaskCancelled starts a page at startIndex. Example: a task over [0,21) and a start of 30
	 * cancel it and later run [30,50).
	 */
	private void requestItems(int startIndex, int endIndex) {
		if (task != null) {
			if (!task.isValidTask(startIndex)) {
				nextTaskPosition = startIndex;
				task.cancel(true);
				}
			}		
		else {
			startTask(startIndex, endIndex);
			}
		}

	private void startTask(int startIndex, int endIndex) {
		task = new MyTask();
		task.adapter = this;
		task.startIndex = startIndex;
		// The end is clamped to getCount, so a page near the end asks for no rows past it.
		task.endIndex = Math.min(endIndex, getCount());
		try {
			task.execute();
			}
		catch (RejectedExecutionException ree) {
			Log.e("task error", ree.toString());
			}
		}
	
	protected void onTaskCompleted(MyTask t) {
		// Clearing task lets the next missing row start a new request, and invalidateViews makes
		// getView run again to bind the stored items.
		task = null;
		list.invalidateViews();
		}
	
	/**
	 * Start een uitgestelde opvraag vanaf nextTaskPosition, indien aanwezig.
	 * @param t
	 */
	protected void onTaskCancelled(MyTask t) {
		task = null;
		if (nextTaskPosition >= 0) {
			// nextTaskPosition is reset after use, so a later cancel through stopCurrentRequests
			// does not restart the same page.
			startTask(nextTaskPosition, nextTaskPosition + pageSize);
			nextTaskPosition = -1;
			}
		}

	/**
	 * Items van een andere lijst dan de huidige worden genegeerd.
	 * @param listId de listId van de lijst waar het item bij hoort
	 * @param position de position van het item
	 * @param item het item
	 */
	public void setItem(long listId, int position, T item) {
		// The public listInfo field must be assigned before any result arrives, including the
		// first page stored by setListInfo.
		if (listInfo.ListId == listId) {
			if (position < items.size()) {
				item.listId = listId;
				}
			items.set(position, item);
			}
		}
	
	public void stopCurrentRequests() {
		if (task != null) {
			synchronized(task) {
				// cancel(true) interrupts the background call; onCancelled then runs
				// onTaskCancelled, which starts a deferred page if one is pending.
				task.cancel(true);
				}
			}
		}
	
	protected abstract GetResultVirtualList<T>	getItemsResult(int startIndex, int endIndex);
	
	/**
	 * Loads one page [startIndex, endIndex). The items are written from the background thread, and
	 * only the completion or cancel step runs on the UI thread.
	 */
	private class MyTask extends AsyncTask<Void, Void, Void>
		{
		public VirtualAdapter<T,H> adapter;
		public int	startIndex;
		public int	endIndex;
		   
		public Boolean	isValidTask(int position) {
			return position >= startIndex && position < endIndex;
			}
		
		@Override
		protected void onPostExecute(Void result)
			{
			super.onPostExecute(result);
			
			adapter.onTaskCompleted(this);
			}
		
		@Override
		protected void onCancelled()
			{
			adapter.onTaskCancelled(this);
			}
		
		@Override
		protected Void	doInBackground(Void... args) {
			GetResultVirtualList<T> result = adapter.getItemsResult(startIndex, endIndex);
			adapter.setItemsResult(result);

			return null;
			}
		}

	public void setItemsResult(GetResultVirtualList<T> result) {
		// Each item is stored at its own Index, not at its place in the page, under the page's
		// ListId.
		if (result != null && result.Items != null) {
			for (T item : result.Items) {
				setItem(result.ListId, item.Index, item);
				}
			}
		}
	}
