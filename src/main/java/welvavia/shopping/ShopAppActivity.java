/*
 * Shows a searchable, page-by-page list of Partij items for the voorcod, celcod and ordnr
 * selection held in its fields or read from Session.Instance. onCreateView builds the list and a
 * header with a search button and a reset button. startZoeken opens an edit field whose text goes
 * through setFilterOmschrijving into filter.Zoek and then into activeer. activeer reloads the list
 * info, either through GetPartijenInfoAsync with a progress dialog or directly on the calling
 * thread. onListInfo creates or refreshes the inner PartijenAdapter, stores its items in
 * Session.Instance.currentPartijen, opens DetailActivity when the result carries a partij, and
 * shows any remark in a dialog.
 */
package welvavia.shopping;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import welvavia.shopping.adapter.PartijFilter;
import welvavia.shopping.adapter.PartijenVirtualListInfo;
import welvavia.shopping.adapter.VirtualAdapter;

public class ShopAppActivity extends Fragment implements AdapterView.OnItemClickListener, View.OnTouchListener {

	/**
	 * The current selection; activeer compares it case-insensitively with the new one, and
	 * onViewCreated fills it from Session.Instance while voorcod is still null.
	 */
	String voorcod, celcod, ordnr;
	/**
	 * Passed to activeer once from onViewCreated and then set to zero, so later reloads do not ask
	 * for that partij again.
	 */
	long partijnr;
	/**
	 * Created on the first onListInfo and kept when the view is recreated; onViewCreated attaches
	 * it to the new list.
	 */
	PartijenAdapter adapter;
	FListView list;
	/**
	 * filter.Zoek holds the trimmed search text; activeer replaces the whole filter when
	 * resetFilter is true.
	 */
	PartijFilter filter = new PartijFilter();
	Button searchBtn, searchReset;
	EditText search;
	/**
	 * The last dialog shown; onListInfo dismisses it whenever it is non-null.
	 */
	ProgressDialog progress;

	public interface OnImageRequestResultListener {
		public void onImageRequestResult(final ImageRequest req);
	}

	/**
	 * Needs the adapter, so it only works after onListInfo has run at least once.
	 */
	public void updatePartij(Partij partij) {
		adapter.updatePartij(partij);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity main = (MainActivity)getActivity();
		// Lets MainActivity reach this fragment; onDestroy clears it again.
		main.setShopActivity(this);
		
		View view = inflater.inflate(R.layout.main, container, false);
		// A new view is inflated here, so the next startZoeken must look up and wire the EditText
		// again.
		search = null;
		list = (FListView) view.findViewById(R.id.listView1);
		list.setClickable(true);
		list.setOnItemClickListener(this);
		list.setVerticalScrollBarEnabled(true);
		
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = vi.inflate(R.layout.list_item_filter, null);

		searchBtn = (Button) headerView.findViewById(R.id.button1);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startZoeken(filter.Zoek);
			}
		});

		searchReset = (Button) headerView.findViewById(R.id.btnClose);
		// With no filter active, the reset button starts dimmed (alpha 50 of 255) and disabled;
		// setFilterOmschrijving makes it fully opaque once there is text.
		searchReset.getBackground().setAlpha(50);
		searchReset.setEnabled(false);
		searchReset.setClickable(false);
		searchReset.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Clearing goes through setFilterOmschrijving, which restores the header and
				// reloads the list only if a filter was active.
				setFilterOmschrijving("");
			}
		});
		RelativeLayout topbar = (RelativeLayout)view.findViewById(R.id.top_control_bar);
		topbar.addView(headerView);

		return view;
	}

	protected void startZoeken(String zoek) {
		// The search field is set up once per view. Later calls only refill and show it.
		if (search == null) {
			search = (EditText) getView().findViewById(R.id.txtSearch);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// The top margin comes from the button's current top, so the field lies over the
			// button; layout must already have run.
			lp.setMargins(0, searchBtn.getTop(), 0, 0);
			search.setLayoutParams(lp);
			search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
					}
					else {
						search.setVisibility(View.INVISIBLE);
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}

			});
			search.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every edit reads the whole field rather than s and may reload the list
					// straight away.
					setFilterOmschrijving(search.getText().toString().trim());
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {

				}
			});

			search.setOnKeyListener(new EditText.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// The key action is not checked, so both the down and the up event for Enter
					// arrive here and are consumed.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						search.setVisibility(View.INVISIBLE);
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						return true;

					}
					return false;
				}
			});
		}

		// This fires the text watcher, but the text equals filter.Zoek, so setFilterOmschrijving
		// sees no change and does not reload.
		search.setText(filter.Zoek);
		search.selectAll();
		search.setVisibility(View.VISIBLE);

		search.requestFocus();
	}

	/**
	 * Only a real change triggers a reload. Example: Zoek is "Roos" and the input is " roos ";
	 * after trimming, the case-insensitive compare matches, so nothing happens and "Roos" is kept.
	 */
	protected void setFilterOmschrijving(String filtertxt) {
		String s = filtertxt.trim();
		if (!this.filter.Zoek.equalsIgnoreCase(s)) {
			this.filter.Zoek = s;
			if (s.length() > 0) {
				searchBtn.setText(s);
				searchBtn.setTextColor(getResources().getColor(android.R.color.secondary_text_light ));
				searchReset.getBackground().setAlpha(255);
				searchReset.setEnabled(true);
				searchReset.setClickable(true);
			} else {
				resetFilterUI();
			}
			
			// The selection is unchanged, so activeer fetches on the calling thread with no
			// progress dialog and keeps the new Zoek.
			activeer(voorcod, celcod, ordnr, false, 0);
		}
	}

	/**
	 * Changes only the header's look; filter.Zoek is left as it is.
	 */
	private void resetFilterUI() {
		searchBtn.setText(R.string.Zoeken);
		searchBtn.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
		searchReset.getBackground().setAlpha(50);
		searchReset.setEnabled(false);
		searchReset.setClickable(false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The adapter outlives the old view, so it must be attached to the newly found list.
		if(this.adapter != null) {
			this.list.setAdapter(adapter);
		}
		
		if(voorcod == null) {
			// uit de session lezen
			this.voorcod = Session.Instance.voorcod;
			this.celcod = Session.Instance.celcod;
			this.ordnr = Session.Instance.ordnr;
			this.partijnr = Session.Instance.partijnr;
		}
		
		// The fields are passed back to activeer, so its change check finds none and the load runs
		// on the calling thread. partijnr is cleared here and in Session so that it is used once.
		if(this.voorcod != null) {
			this.activeer(this.voorcod, celcod, ordnr, true, this.partijnr);
			this.partijnr = 0;
			Session.Instance.partijnr = 0;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		((MainActivity)getActivity()).setShopActivity(null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops pending page and image fetches while the fragment is not visible.
		if (adapter != null) adapter.stopCurrentRequests();
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only voorcod and celcod are written; ordnr and partijnr are not.
		outState.putString("voorcod", this.voorcod);
		outState.putString("celcod", this.celcod);
	}

	/**
	 * Requires this.voorcod, celcod and ordnr to be non-null, because they are compared first.
	 * Before onCreateView has set list, it only stores the selection.
	 */
	public void activeer(String voorcod, String celcod, String ordnr, boolean resetFilter, long partijnr) {
		// Must be computed before the fields are overwritten below, or it would always be false.
		Boolean andereVoorcodOfCelcodOfOrdnr = !this.voorcod.equalsIgnoreCase(voorcod) || 
				!this.celcod.equalsIgnoreCase(celcod) || !this.ordnr.equalsIgnoreCase(ordnr);
		
		this.voorcod = voorcod;
		this.celcod = celcod;
		this.ordnr = ordnr;
		
		if (resetFilter) {
			// reset de filter eigenschappen
			this.filter = new PartijFilter();
			resetFilterUI();
		}
		if (list != null) {
			// ophalen informatie

			ClientComm.PartijenInfoInput input = ClientComm.getPartijenInfoInput(voorcod, celcod, ordnr, this.filter, 10, partijnr);
			// Only a changed selection with Config.ShowProgress set goes through the background
			// task. Otherwise the fetch blocks the caller and onListInfo runs at once.
			if(Config.ShowProgress && andereVoorcodOfCelcodOfOrdnr) {
				Resources res = getResources();
				// The dialog is indeterminate and cannot be cancelled, so it stays until
				// onListInfo dismisses it.
				progress = ProgressDialog.show(getActivity(),
						res.getString(R.string.OphalenData),
						res.getString(R.string.EvenWachten), true, false);
				GetPartijenInfoAsync getPartijenInfo = new GetPartijenInfoAsync(input);
				getPartijenInfo.start();
			}
			else {
				PartijenVirtualListInfo result = ClientComm.getInstance().GetPartijenInfo(input);
				onListInfo(result);
			}
		}
	}
	/**
	 * Handles results from both the direct and the async path. It stamps Voorcod and Celcod onto
	 * listInfo before the adapter gets it.
	 */
	private void onListInfo(PartijenVirtualListInfo listInfo) {
		if(progress != null) progress.dismiss();
		if (adapter == null) {
			adapter = new PartijenAdapter(getActivity(), list, R.layout.list_item3, R.layout.list_item_wait);
			adapter.headerRowCount = 0;
			listInfo.Voorcod = voorcod;
			listInfo.Celcod = celcod;
			adapter.listInfo = listInfo;
			// The list returned by setListInfo is published in Session.Instance so that other code
			// can reach the loaded items.
			Session.Instance.currentPartijen = adapter.setListInfo(listInfo);
			adapter.notifyDataSetChanged();
			list.setAdapter(adapter);
		} else {
			listInfo.Voorcod = voorcod;
			listInfo.Celcod = celcod;
			adapter.listInfo = listInfo;
			Session.Instance.currentPartijen = adapter.setListInfo(listInfo);
			// The sections may have changed with the new info, so the indexer is rebuilt and the
			// list goes back to the top.
			list.invalidateSectionIndexer();
			list.setSelection(0);
			list.smoothScrollToPosition(0);
		}
		
		if(listInfo.partij != null) {
			// er was 1 partij gevonden, detailscherm starten
			adapter.setItem(listInfo.ListId, listInfo.partij.Index, listInfo.partij);
			this.startDetail(listInfo.partij);
		}
		
		if (listInfo.Opmerking != null && listInfo.Opmerking.length() > 0) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setMessage(listInfo.Opmerking);
			b.setPositiveButton(android.R.string.ok, null);
			b.create().show();
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {		

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
	}
    /**
     * DetailActivity gets only type 0 and the item's index; a null item opens nothing.
     */
    public void startDetail(Partij item) {
		if (item != null) {
			
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("type", 0);
			intent.putExtra("index", item.Index);
			startActivity(intent);
		}
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// headerRowCount is 0, so the list position is used directly as the adapter index.
		if (position >= 0) {	
			startDetail(adapter.getItem(position));
		}
	}

	/**
	 * For an EditText, it forces focus and the keyboard and consumes the touch; any other view
	 * returns false and handles the touch as usual.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof EditText) {
			v.requestFocusFromTouch();
			InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			return true;
		}
		return false;
	}

	/**
	 * Loads rows in pages through getItemsResult, binds them, fetches missing photos, and indexes
	 * sections from listInfo.Sections.
	 */
	private class PartijenAdapter extends VirtualAdapter<Partij, PartijenAdapter.ViewHolder> implements
			ImageDownloadTask.Listener, SectionIndexer {

		Context context;
		/**
		 * Created and started for the first row that needs a photo, then shared by every later
		 * bind.
		 */
		ImageDownloadTask fotoTask;
		
		PartijenAdapter(Context context, ListView list, int itemResourceId, int itemProgressResId) {
			super(context, list, itemResourceId, itemProgressResId);

			this.context = context;
		}

		public void updatePartij(Partij partij) {
			setItem(partij.listId, partij.Index, partij);
			notifyDataSetChanged();
		}
		
		@Override
		protected ItemViewHolder onCreateViewHolder(View item) {
			ViewHolder holder = new ViewHolder();
			
			holder.layoutGekocht = item.findViewById(R.id.layoutGekocht);
			holder.prijsGekocht = (TextView)item.findViewById(R.id.prijsGekocht);
			holder.aantal = (TextView)item.findViewById(R.id.aantal);
			holder.valuta = (TextView)item.findViewById(R.id.valuta);
			
			holder.text = (TextView) item.findViewById(R.id.omschrijving);
			holder.prijs = (TextView) item.findViewById(R.id.prijs);
			holder.image = (ImageView) item.findViewById(R.id.imageView1);
			holder.kweker = (TextView) item.findViewById(R.id.valueLang);
			holder.kwekerLabel = (TextView) item.findViewById(R.id.kenmerkLang);

			// Slots 0 to 3 hold fixed fields; slots 4 to 7 hold up to four Kenmerken.
			holder.kenmerken = new TextView[8];
			holder.kenmerken[0] = (TextView) item.findViewById(R.id.kenmerk1);
			holder.kenmerken[1] = (TextView) item.findViewById(R.id.kenmerk2);
			holder.kenmerken[2] = (TextView) item.findViewById(R.id.kenmerk3);
			holder.kenmerken[3] = (TextView) item.findViewById(R.id.kenmerk4);
			
			holder.kenmerken[4] = (TextView) item.findViewById(R.id.kenmerk5);
			holder.kenmerken[5] = (TextView) item.findViewById(R.id.kenmerk6);
			holder.kenmerken[6] = (TextView) item.findViewById(R.id.kenmerk7);
			holder.kenmerken[7] = (TextView) item.findViewById(R.id.kenmerk8);

			holder.values = new TextView[8];
			holder.values[0] = (TextView) item.findViewById(R.id.value1);
			holder.values[1] = (TextView) item.findViewById(R.id.value2);
			holder.values[2] = (TextView) item.findViewById(R.id.value3);
			holder.values[3] = (TextView) item.findViewById(R.id.value4);
			
			holder.values[4] = (TextView) item.findViewById(R.id.value5);
			holder.values[5] = (TextView) item.findViewById(R.id.value6);
			holder.values[6] = (TextView) item.findViewById(R.id.value7);
			holder.values[7] = (TextView) item.findViewById(R.id.value8);
			
			return holder;
		}
		
		@Override
		protected void bind(ViewHolder holder, Partij obj) {
			Resources res = this.context.getResources();
			holder.text.setText(obj.Omschrijving);
			holder.text.setTextColor(obj.getTextColor(res));

			// The whole text after Valcod is bold, the space included. Example: Valcod "EUR" and
			// Prijs 1.5 give "EUR 1.50" (the decimal separator follows the default locale), with "
			// 1.50" in bold.
			SpannableString prijsText = new SpannableString(obj.Valcod + String.format(" %1.2f", obj.Prijs));
			prijsText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), obj.Valcod.length(), prijsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.prijs.setText(prijsText);

			if(obj.Koop != null) {
				holder.prijsGekocht.setText(String.format("%1.2f", obj.Koop.Prijs));
				holder.valuta.setText("à " + obj.Valcod);
				// %d needs integral Aantal and Eenheid; 3 and 50 give "3 x 50".
				holder.aantal.setText(String.format("%d x %d", obj.Koop.Aantal, obj.Koop.Eenheid));
				holder.layoutGekocht.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE keeps the space, so rows keep the same height whether or not a
				// purchase exists.
				holder.layoutGekocht.setVisibility(View.INVISIBLE);
			}
			
			if(obj.Kweker != null && obj.Kweker.length() > 0) {
				holder.kweker.setText(obj.Kweker);
				holder.kweker.setVisibility(View.VISIBLE);
				holder.kwekerLabel.setVisibility(View.VISIBLE);
			}
			else {
				holder.kweker.setVisibility(View.INVISIBLE);
				holder.kwekerLabel.setVisibility(View.INVISIBLE);
			}
			
			// Negative counts show as "?".
			holder.values[0].setText(obj.Colli >= 0 ? Integer.toString(obj.Colli) : "?");
			holder.values[1].setText(Integer.toString(obj.Inhoud));
			holder.values[2].setText(obj.Stuks >= 0 ? Integer.toString(obj.Stuks) : "?");
			holder.values[3].setText(obj.Fustcode);

			// Fills slots 4 to 7 from the first four Kenmerken. Example: two Kenmerken show slots
			// 4 and 5 and hide 6 and 7, so a recycled row shows no stale values.
			for (int i = 0; i < 4; i++) {
				Partij.Kenmerk k = null;
				int ndx = i + 4;
				if (obj.Kenmerken != null && obj.Kenmerken.length > i) k = obj.Kenmerken[i];
				if (k != null) {
					holder.kenmerken[ndx].setVisibility(View.VISIBLE);
					holder.values[ndx].setVisibility(View.VISIBLE);
					holder.kenmerken[ndx].setText(k.Label);
					holder.values[ndx].setText(k.Value);
				} else {
					holder.kenmerken[ndx].setVisibility(View.INVISIBLE);
					holder.values[ndx].setVisibility(View.INVISIBLE);
				}
			}

			Bitmap foto = obj.getFoto();
			if (foto != null) {
				setFoto(holder, obj, foto);
			} else {
				// The placeholder is sized as a 153 by 101 image, the same default that setFoto
				// uses.
				holder.image.setImageResource(R.drawable.fotoloading);
				setImageViewSize(holder, 153, 101);
				
				if (obj.Image.isValid()) {
					ImageRequest request = new ImageRequest();
					
					request.Index = obj.Index;
					request.image = obj.Image;
					request.listener = this;
					if(this.fotoTask == null) {
						this.fotoTask = new ImageDownloadTask();
						this.fotoTask.execute();
					}
					
					// The window starts 3 rows before the earlier of the first visible row and
					// this item, and spans pageSize + 1. Example: first visible 20, Index 22,
					// pageSize 10 gives 17 to 28.
					int indexFrom = Math.min(list.getFirstVisiblePosition(), obj.Index) - 3;
					request.DebugId = obj.Omschrijving + ", index: " + obj.Index + ", top: " + indexFrom;
					this.fotoTask.addRequest(request, indexFrom, indexFrom + this.pageSize + 1);
				}
			}
		}

		public void setFoto(ViewHolder holder, Partij obj, Bitmap img) {
			// A null bitmap falls back to the partij's own photo; if that is null too, the 153 by
			// 101 default drives the sizing.
			if (img == null) {
				img = obj.getFoto();
			}
			holder.image.setImageBitmap(img);
			
			setImageViewSize(holder, img != null ? img.getWidth() : 153, img != null ? img.getHeight() : 101);
		}

		/**
		 * Fits the image's aspect ratio into a 116 by 77 dip box, keeping the width for wide
		 * images and the height otherwise, then adds 4 and 8 dip. Example: 153 by 101 gives a
		 * ratio of about 1.515, a height of about 76.6, and a final box of 120 by 84.6 dip.
		 */
		private void setImageViewSize(ViewHolder holder, int imgWidth, int imgHeight) {
			float ratio = (float)imgWidth / (float)imgHeight;
			float width_dip = 116.0f; 
			float height_dip = 77.0f;			
			if (ratio > 1.0f) {
				// pak uitgangspunt breedte
				height_dip = width_dip / ratio;
			} else {
				width_dip = height_dip * ratio;
			}
			
			// Any failure, such as the fragment no longer being attached, is logged and the old
			// layout params stay.
			try {
				Resources r = ShopAppActivity.this.getResources();
				DisplayMetrics dm = r.getDisplayMetrics();
				
				float width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_dip + 4, dm);			
				float height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_dip + 8, dm);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)width_px, (int)height_px);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.image.setLayoutParams(lp);
			}
			catch(Exception exc) {
				exc.printStackTrace();
			}
		}
		
		@Override
		protected GetResultVirtualList<Partij> getItemsResult(int startIndex, int endIndex) {
			return ClientComm.getInstance().GetPartijen((PartijenVirtualListInfo) listInfo,
					startIndex, endIndex - startIndex);
		}

		@Override
		public void onImageReceived(ImageRequest request) {
			// Finds the row whose view id equals the item index; if that row is not currently
			// shown, nothing is updated.
			View view = list.findViewById(request.Index);
			if (view != null) {	
				ViewHolder h = (ViewHolder)view.getTag();
				setFoto(h, items.get(request.Index), ImageCache.getCache().get(request.image.key));
			}
		}
		public int getPositionForSection(int section) {
			// A section past the end maps to the last position.
			return section < listInfo.Sections.length ? listInfo.Sections[section].Index : getCount()-1;
		}
		/**
		 * Example: with sections starting at 0, 12 and 30, position 5 gives 0, 15 gives 1 and 40
		 * gives 2.
		 */
		public int getSectionForPosition(int position) {
			// Returns the section before the first one whose start index is greater than the
			// position, or the last section if there is none.
			for (int i = 0; i < listInfo.Sections.length; i++) {
				if (position < listInfo.Sections[i].Index) {
					return Math.max(0, i - 1);
				}
			}
			
			return Math.max(0, listInfo.Sections.length - 1);
		}
		public Object[] getSections() {
			return listInfo.Sections;
		}

		class ViewHolder extends ItemViewHolder {
			View layoutGekocht;
			TextView text;
			TextView prijsGekocht;
			TextView prijs;
			TextView valuta;
			TextView aantal;
			TextView[] kenmerken;
			TextView[] values;
			ImageView image;
			TextView kweker;
			TextView kwekerLabel;
		}
	}
	
	/**
	 * doInBackground fetches the list info for the input, and onAfterExecute passes it to
	 * onListInfo, which dismisses the progress dialog.
	 */
	public class GetPartijenInfoAsync extends FAsyncTask<ClientComm.PartijenInfoInput, PartijenVirtualListInfo> {

		public GetPartijenInfoAsync(ClientComm.PartijenInfoInput input) {
			super(input);
		}

		@Override
		protected void onAfterExecute(PartijenVirtualListInfo result) {
			onListInfo(result);
		}

		@Override
		protected PartijenVirtualListInfo doInBackground(ClientComm.PartijenInfoInput input) {
			return ClientComm.getInstance().GetPartijenInfo(input);
		}
		
	}
}
