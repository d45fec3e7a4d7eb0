/*
 * Shows the shopping cart: a list of lots backed by a paged virtual adapter, plus a header with
 * totals, currency, volume and an editable remark. activeer() starts a background task that
 * fetches the cart info for the session's order number and passes the result to
 * activeer(listInfo). That method fills the header and then either builds the adapter or swaps the
 * adapter's list info and returns to the top. The adapter loads item pages on demand through
 * getItemsResult, binds each lot to a row and queues photo downloads, whose results come back
 * through onImageReceived. onCreateView registers the fragment in the static Instance and with the
 * activity, and onStop calls stopCurrentRequests on the adapter.
 */
package welvavia.shopping;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import welvavia.shopping.adapter.FListView;
import welvavia.shopping.adapter.GetResultVirtualList;
import welvavia.shopping.adapter.ImageCache;
import welvavia.shopping.adapter.ImageDownloadTask;
import welvavia.shopping.adapter.ImageRequest;
import welvavia.shopping.adapter.ItemViewHolder;
import welvavia.shopping.adapter.VerdelingenVirtualListInfo;
import welvavia.shopping.adapter.VirtualAdapter;

public class WinkelwagenFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	FListView list;
	VerdelingenAdapter adapter;
	
	/**
	 * Replaces one lot in the adapter, found by its list id and index, and redraws the list; it
	 * needs activeer(listInfo) to have created the adapter first, since adapter stays null until
	 * then.
	 */
	public void updatePartij(Partij verdeling) {
		adapter.updateVerdeling(verdeling);
	}
	
	public void updateHeader(WinkelwagenHeader header) {
		setHeader(header);
	}

	TextView totaalBedrag;
	TextView valuta;
	TextView totaalVolume;
	EditText opmerking;
	private Button btnKlaarWinkelen;
	
	LinearLayout linearTotal;
	LinearLayout linearKK;
	TextView bedragKK;
	TextView valutaKK;
	TextView bedragTotal;
	TextView valutaTotal;
	
	/**
	 * Static handle to the fragment; onCreateView sets it each time the view is built, so it
	 * points at the most recently created fragment view.
	 */
	public static WinkelwagenFragment Instance=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Instance=this;
		MainActivity main = (MainActivity)getActivity();
		main.setWinkelwagenActivity(this);
		View view = inflater.inflate(R.layout.winkelwagen, container, false);
		totaalBedrag = (TextView) view.findViewById(R.id.bedrag);
		valuta = (TextView) view.findViewById(R.id.valuta);
		totaalVolume = (TextView) view.findViewById(R.id.volume);
		opmerking = (EditText) view.findViewById(R.id.remark);
		btnKlaarWinkelen = (Button) view.findViewById(R.id.btnKlaarWinkelen);
		linearTotal = (LinearLayout) view.findViewById(R.id.linearTotal);
		linearKK = (LinearLayout) view.findViewById(R.id.linearKostKorting);
		bedragKK = (TextView) view.findViewById(R.id.bedragKK);
		valutaKK = (TextView) view.findViewById(R.id.valutaKK);
		bedragTotal = (TextView) view.findViewById(R.id.bedragTotal);
		valutaTotal = (TextView) view.findViewById(R.id.valutaTotal);
		
		// The configured header mode decides which rows are shown: DEFAULT hides the subtotal and
		// cost/discount rows, INCLKK shows both; setHeader switches on the same setting to decide
		// which fields it fills.
		switch (Config.WinkelwagenHeader) {
		case DEFAULT :
			linearTotal.setVisibility(View.GONE);
			linearKK.setVisibility(View.GONE);
			break;
		case INCLKK :
			linearTotal.setVisibility(View.VISIBLE);
			linearKK.setVisibility(View.VISIBLE);
			break;
		}
		opmerking.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The remark is sent to the server only when the keyboard's Done action fires;
				// returning false leaves the action unconsumed, so the default handling still
				// runs.
				if (actionId==EditorInfo.IME_ACTION_DONE)
					saveOpmerking(opmerking.getText().toString());
				return false;
			}
		});
		
		btnKlaarWinkelen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainActivity main = (MainActivity)getActivity();
				main.klaarMetWinkelen();
			}
		});
		list = (FListView) view.findViewById(R.id.listView1);
		list.setClickable(true);
		list.setOnItemClickListener(this);
		list.setVerticalScrollBarEnabled(true);
		return view;
	}

	private void saveOpmerking(String opmerking) {
		ClientComm.getInstance().SetWinkelwagenInfo(opmerking);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is a fragment field and outlives the view, so a newly inflated ListView is
		// reattached to the existing adapter here.
		if (adapter != null) {
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Any exception thrown while creating or starting the task is discarded, so a failed start
	 * leaves the list as it was.
	 */
	public void activeer() {
		try {
			ActiveerAsync2 aa = new ActiveerAsync2(this);
			aa.start();
		} catch (Exception ex) {
			
		}
	}
		
	/**
	 * Does nothing if the view has not been created yet. The first call builds the adapter and
	 * attaches it; later calls keep the adapter, give it the new list info, invalidate the section
	 * indexer so the fast-scroll sections are rebuilt, and jump back to row 0. In both cases the
	 * value returned by setListInfo is stored in the session as currentVerdelingen.
	 */
	protected void activeer(VerdelingenVirtualListInfo listInfo) {
		if (list != null) {
			WinkelwagenHeader header = listInfo.Header;
			setHeader(header);		
			if (adapter == null) {
		    	adapter = new VerdelingenAdapter(getActivity(), list, R.layout.list_item_ww, R.layout.list_item_wait);
	    		adapter.listInfo = listInfo;      		
				Session.Instance.currentVerdelingen = adapter.setListInfo(listInfo); 
	    			adapter.notifyDataSetChanged();
				list.setAdapter(adapter);
			} else {
				adapter.listInfo = listInfo;
				Session.Instance.currentVerdelingen = adapter.setListInfo(listInfo);
	    		list.invalidateSectionIndexer();
	    		list.setSelection(0);
				list.smoothScrollToPosition(0);
			}
		}
	}
	
    /**
     * In DEFAULT mode only TotaalBedrag goes into the main amount. In INCLKK mode TotaalBedrag
     * goes into the subtotal row, KostKortingBedrag into the cost/discount row and GrandTotal into
     * the main amount. Amounts use two decimals in the default locale, so 12.5 becomes "12.50".
     */
    private void setHeader(WinkelwagenHeader header) {
    	switch (Config.WinkelwagenHeader) {
    	case DEFAULT :
    		totaalBedrag.setText(String.format("%1.2f", header.TotaalBedrag));
    		break;
    	case INCLKK :
    		bedragTotal.setText(String.format("%1.2f", header.TotaalBedrag));
    		bedragKK.setText(String.format("%1.2f", header.KostKortingBedrag));
    		totaalBedrag.setText(String.format("%1.2f", header.GrandTotal));
    		break;
    	}
		// A null currency becomes an empty string and is written into all three currency labels.
		final String s = header.Valuta!=null ? header.Valuta : "";
		valuta.setText(s);	
		valutaKK.setText(s);
		valutaTotal.setText(s);	
		totaalVolume.setText(String.format("%.2f", header.TotaalVolume));
		setOpmerking(header.Opmerking);
    }
    
    /**
     * A null remark leaves the field unchanged and an empty remark clears it, so only a header
     * that actually carries a remark value touches the text.
     */
    private void setOpmerking(String opmerking) {
    	if (opmerking!=null && opmerking.length()>0) 
    		this.opmerking.setText(opmerking);
    	else if (opmerking!=null) 
    		this.opmerking.setText(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
    }
        
    @Override
    public void onStop() {
    	super.onStop();
    	// The adapter is null until the first activeer(listInfo), so there is nothing to stop
    	// before then.
    	if (adapter!=null)
    		adapter.stopCurrentRequests();
    }
	
	private class ActiveerAsync extends AsyncTask<Void, Void, VerdelingenVirtualListInfo> {

		WinkelwagenFragment winkelwagenFragment = null;
		protected ActiveerAsync(WinkelwagenFragment ww) {
			winkelwagenFragment = ww;
		}

		@Override
		protected void onPostExecute(final VerdelingenVirtualListInfo result) {
			super.onPostExecute(result);
			winkelwagenFragment.activeer(result);
		}
		
		@Override
		protected VerdelingenVirtualListInfo doInBackground(Void... params) {
			String ordnr = winkelwagenFragment.getOrdnr();
			return ClientComm.getInstance().GetWinkelwagenInfo(ordnr, 10);
		}
	}

	/**
	 * doInBackground reads the order number from the session and asks the server for cart info
	 * with 10 as the second argument; onAfterExecute then passes the result to activeer(listInfo).
	 */
	public class ActiveerAsync2 extends FAsyncTask<Void, VerdelingenVirtualListInfo> {

		WinkelwagenFragment winkelwagenFragment = null;
		public ActiveerAsync2(WinkelwagenFragment ww) {
			super(null);
			winkelwagenFragment = ww;
		}

		@Override
		protected void onAfterExecute(VerdelingenVirtualListInfo result) {
			winkelwagenFragment.activeer(result);
		}
		
		@Override
		protected VerdelingenVirtualListInfo doInBackground(Void input) {
			String ordnr = winkelwagenFragment.getOrdnr();
			return ClientComm.getInstance().GetWinkelwagenInfo(ordnr, 10);
		}
	}
	
	/**
	 * Opens the detail screen with type 1 and the lot's index as extras; a null item starts
	 * nothing.
	 */
	public void startDetail(Partij item) {
		if (item!=null) {
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("index", item.Index);
			startActivity(intent);
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position>=0) {
			startDetail(adapter.getItem(position));
		}
	}

	public String getOrdnr() {
		return Session.Instance.ordnr;
	}
	
	public interface OnImageRequestResultListener {
		void onImageRequestResult(ImageRequest ir);
	}
	
	/**
	 * Paged adapter over the cart's lots. It fetches pages from the server, binds rows, receives
	 * downloaded photos as an image-task listener, and acts as a section indexer over
	 * listInfo.Sections.
	 */
	private class VerdelingenAdapter extends VirtualAdapter<Partij, VerdelingenAdapter.ViewHolder> implements ImageDownloadTask.Listener, SectionIndexer  {
		Context context;
		
		VerdelingenAdapter(Context context, ListView list, int itemResourceId, int itemProgressResId) {
			super(context, list, itemResourceId, itemProgressResId);
			this.context = context;
		}
		
    	public void updateVerdeling(Partij partij) {
	    	setItem(partij.listId, partij.Index, partij);
			notifyDataSetChanged();
    	}
    	
    	ImageDownloadTask fotoTask;
    	
    	/**
    	 * Holds eight label/value pairs per row: slots 0 to 3 show fixed lot fields, and slots 4
    	 * to 7 show up to four extra characteristics.
    	 */
    	class ViewHolder extends ItemViewHolder {
    		TextView text;
    		TextView prijs;
    		ImageView image;
    		TextView valuta;
    		TextView aantal;
    		TextView kweker;
    		TextView kwekerLabel;
    		TextView[] kenmerken;
    		TextView[] values;
    		View layoutGekocht;
    	}

		@Override
		protected ItemViewHolder onCreateViewHolder(View item) {
			ViewHolder vh = new ViewHolder();
			vh.layoutGekocht = item.findViewById(R.id.layoutGekocht);
			vh.text = (TextView) item.findViewById(R.id.omschrijving);
			vh.prijs = (TextView) item.findViewById(R.id.prijs);
			vh.aantal = (TextView) item.findViewById(R.id.aantal);
			vh.image = (ImageView) item.findViewById(R.id.imageView1);
			vh.valuta = (TextView) item.findViewById(R.id.valuta);
			vh.kweker = (TextView) item.findViewById(R.id.valueLang);
			vh.kwekerLabel = (TextView) item.findViewById(R.id.kenmerkLang);
			vh.kenmerken = new TextView[8];
			vh.kenmerken[0] = (TextView) item.findViewById(R.id.kenmerk1);
			vh.kenmerken[1] = (TextView) item.findViewById(R.id.kenmerk2);
			vh.kenmerken[2] = (TextView) item.findViewById(R.id.kenmerk3);
			vh.kenmerken[3] = (TextView) item.findViewById(R.id.kenmerk4);
			vh.kenmerken[4] = (TextView) item.findViewById(R.id.kenmerk5);
			vh.kenmerken[5] = (TextView) item.findViewById(R.id.kenmerk6);
			vh.kenmerken[6] = (TextView) item.findViewById(R.id.kenmerk7);
			vh.kenmerken[7] = (TextView) item.findViewById(R.id.kenmerk8);
			vh.values = new TextView[8];
			vh.values[0] = (TextView) item.findViewById(R.id.value1);
			vh.values[1] = (TextView) item.findViewById(R.id.value2);
			vh.values[2] = (TextView) item.findViewById(R.id.value3);
			vh.values[3] = (TextView) item.findViewById(R.id.value4);
			vh.values[4] = (TextView) item.findViewById(R.id.value5);
			vh.values[5] = (TextView) item.findViewById(R.id.value6);
			vh.values[6] = (TextView) item.findViewById(R.id.value7);
			vh.values[7] = (TextView) item.findViewById(R.id.value8);
			return vh;
		}
    	
		@Override
    	protected void bind(ViewHolder holder, Partij obj) {
    		Resources res = context.getResources();
			holder.text.setText(obj.Omschrijving);
			holder.text.setTextColor(obj.getTextColor(res));
			// The purchase block appears only when the lot has a Koop. For example, Aantal 3 and
			// Eenheid 50 show as "3 x 50". INVISIBLE keeps the block's space, so rows keep their
			// height.
			if (obj.Koop!=null) {
				holder.prijs.setText(String.format("%1.2f", obj.Koop.Prijs));
				holder.valuta.setText("à " + obj.Valcod);
				holder.aantal.setText(String.format("%d x %d", obj.Koop.Aantal, obj.Koop.Eenheid));
				holder.layoutGekocht.setVisibility(View.VISIBLE);
			} else {
				holder.layoutGekocht.setVisibility(View.INVISIBLE);
			}
			if (obj.Kweker!=null && obj.Kweker.length()>0) {
				holder.kweker.setText(obj.Kweker);
				holder.kweker.setVisibility(View.VISIBLE);
				holder.kwekerLabel.setVisibility(View.VISIBLE);
			} else {
				holder.kweker.setVisibility(View.INVISIBLE);
				holder.kwekerLabel.setVisibility(View.INVISIBLE);
			}
			holder.values[0].setText(Integer.toString(obj.Colli));
			holder.values[1].setText(Integer.toString(obj.Inhoud));
			holder.values[2].setText(Integer.toString(obj.Stuks));
			holder.values[3].setText(obj.Fustcode);
			// extra kenmerken fill slots 4..7
			for (int i=0; i<4; i++) {
				// A null array or one with fewer than four entries hides the remaining slots, and
				// entries past the fourth are never shown. For example, two characteristics fill
				// slots 4 and 5 and hide slots 6 and 7.
				Partij.Kenmerk k = (obj.Kenmerken!=null && obj.Kenmerken.length>i ? obj.Kenmerken[i] : null);
				if (k != null) {
			    	holder.kenmerken[i+4].setVisibility(View.VISIBLE);
			    	holder.values[i+4].setVisibility(View.VISIBLE);
					holder.kenmerken[i+4].setText(k.Label);
					holder.values[i+4].setText(k.Value);
				} else {
			    	holder.kenmerken[i+4].setVisibility(View.INVISIBLE);
			    	holder.values[i+4].setVisibility(View.INVISIBLE);
				}
			}
			final Bitmap foto = obj.getFoto();
			if (foto != null) {
				setFoto(holder, obj, foto);
			} else {
				// Until the photo arrives, a loading image is shown, sized as if it were a 153x101
				// image.
				holder.image.setImageResource(R.drawable.fotoloading);
				setImageViewSize(holder, 153, 101);
				if (obj.Image.isValid()) {
					ImageRequest request = new ImageRequest(); 
				    request.Index = obj.Index;
				    request.image = obj.Image;
				    request.listener = this;
					// One download task per adapter is created and executed lazily on the first
					// request; every later request is queued on that same task.
					if (fotoTask==null) {
				        fotoTask = new ImageDownloadTask();
				        fotoTask.execute();
					}	
					// The range starts three rows before the lower of the first visible position
					// and this lot's index. For example, first visible 20 and index 22 give 17, so
					// the range is 17 to 17 + pageSize + 1.
					int indexFrom = Math.min(list.getFirstVisiblePosition(), obj.Index) - 3;
					request.DebugId = obj.Omschrijving + ", index: " + obj.Index + ", top: " + indexFrom;
					fotoTask.addRequest(request, indexFrom, indexFrom + pageSize + 1);
				}
			}
    	}
    	
    	/**
    	 * With a null bitmap it falls back to the lot's own photo; if that is also null, the view
    	 * is sized for the 153x101 default.
    	 */
    	public void setFoto(ViewHolder holder, Partij obj, Bitmap img) { 		
    		if (img==null)
    			img = obj.getFoto();
    		holder.image.setImageBitmap(img);
    		int width = img!=null ? img.getWidth() : 153;
    		int height = img!=null ? img.getHeight() : 101;
    		setImageViewSize(holder, width, height);   		
    	}

		/**
		 * Landscape images (ratio above 1) get a fixed 116 dip width, and other images a fixed 77
		 * dip height, with the other side following the ratio. For 153x101 the ratio is about
		 * 1.515, giving 116 by about 76.6 dip. Padding of 4 dip in width and 8 dip in height is
		 * added before converting to pixels for the screen density, and the image is centred in
		 * its RelativeLayout.
		 */
		private void setImageViewSize(ViewHolder holder, int imgWidth, int imgHeight) {
			float width_dip;
			float height_dip;
			float ratio = (float) imgWidth/imgHeight;
			if (ratio>1.0) {
				width_dip = 116.0f;
				height_dip = width_dip/ratio;
			} else {
				height_dip = 77.0f;
				width_dip = height_dip*ratio;
			}
			Resources r = WinkelwagenFragment.this.getResources();
			final DisplayMetrics dm = r.getDisplayMetrics();
			final float width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_dip+4.0f, dm);
			final float height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_dip+8.0f, dm);	
			RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams((int)(width_px), (int)(height_px));
			rll .addRule(RelativeLayout.CENTER_HORIZONTAL);
			rll.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.image.setLayoutParams(rll);
		}

		@Override
		protected GetResultVirtualList<Partij> getItemsResult(
				int startIndex, int endIndex) {
    		// Converts the adapter's start and end index into a start and a count, so 20 and 40
    		// request 20 lots starting at 20.
    		return ClientComm.getInstance().GetVerdelingen((VerdelingenVirtualListInfo)listInfo, startIndex, endIndex - startIndex);
		}

		@Override
		public void onImageReceived(ImageRequest ir) {
    		// Looks up the row whose view id equals the lot index; if no such row is found,
    		// nothing is updated. Otherwise the row's holder is refreshed with the bitmap taken
    		// from the image cache by the image key.
    		View v = list.findViewById(ir.Index);
    		if (v!=null) {
    			ViewHolder h = (ViewHolder)v.getTag();
    			setFoto(h, items.get(ir.Index), ImageCache.getCache().get(ir.image.key));
    		} 			
		}
  		
		@Override
		public int getPositionForSection(int section) {
			// A section number past the end of Sections maps to the last list position.
			return section<listInfo.Sections.length ? listInfo.Sections[section].Index : getCount()-1;
		}

		@Override
		public int getSectionForPosition(int position)  {
			// Returns the section before the first one whose start Index lies after position, or
			// the last section when none does.
			for (int i=0; i<listInfo.Sections.length; i++)
			    if (position<listInfo.Sections[i].Index)
			        return Math.max(0, i-1);
			return Math.max(0, listInfo.Sections.length-1);
		}

		@Override
		public Object[] getSections() {
		    // Returns the section array itself, so the sections shown by the fast scroller are the
		    // current listInfo's.
		    return listInfo.Sections;
		}

	}
}
