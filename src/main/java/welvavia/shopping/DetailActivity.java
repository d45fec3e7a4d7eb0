/*
 * Shows one lot from the session lists with its photos, attributes, price tiers and the user's
 * current purchase, and lets the user change that purchase. onCreate picks the lot from the intent
 * extras, binds the views and fills them while the binding flag is set. Editing the quantity (Done
 * key) or choosing another unit leads to wijzigKoop. That method may first ask for delivery-date
 * confirmation or the password, then sends the purchase through ClientComm, refreshes the views
 * and pushes the changed lot to the main screen. Missing photos are queued on the shared image
 * downloader, and onImageReceived rebuilds the gallery list once a download arrives.
 */
package welvavia.shopping;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButton;

import welvavia.shopping.adapter.ImageDownloadTask;
import welvavia.shopping.adapter.ImageRequest;
import welvavia.shopping.adapter.KoopResult;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends FragmentActivity implements ImageDownloadTask.Listener{
	/**
	 * The lot being shown. wijzigKoop replaces it with the lot the server returns, so every view
	 * update reads this field again instead of keeping a copy.
	 */
	Partij partij;
	/**
	 * The same list object is handed to ArrayImageAdapter, so setFoto's clear and add calls change
	 * what the gallery shows once notifyDataSetChanged runs.
	 */
	private List<Bitmap> fotos;
	/**
	 * The view arrays below are filled once in onCreate from fixed layout ids. setKenmerken and
	 * setPrijzen rely on their sizes: 6 and 7 attribute rows, 1 long row and 4 price rows.
	 */
	TableRow[] prijsRegels;
	TextView[] prijsVanaf;
	TextView[] prijsValuta;
	TextView[] prijzen;
	TextView[] kenmerkenLinks;
	TextView[] kenmerkenLang;
	TextView[] valuesLinks;
	TextView[] kenmerkenRechts;
	TextView[] valuesRechts;
	TextView[] valuesLang;
	TextView txtOmschrijving;
	TextView txtVertrekdag;
	EditText koopAantal;
	Spinner koopEenheid;
	TextView koopPrijs;
	ProgressBar fotoProgress;
	Gallery imagesGallery;
	/**
	 * True when the lot came from currentVerdelingen (type extra other than 0). It is passed on to
	 * Koop and to the zoom intent, and it decides which main-screen list wijzigKoop updates.
	 */
	boolean vanuitWinkelwagen = false;
	/**
	 * While true, the quantity editor and the unit spinner do not send purchases, so programmatic
	 * text and selection changes made during filling are not taken as user edits.
	 */
	boolean binding = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final Resources res = getResources();
		setContentView(R.layout.detail);
		setTitle("Detailpagina");

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Type 0 indexes the stock list; any other value indexes the cart list. The same index is
		// later copied onto the lot sent to the zoom screen.
		if (bundle.getInt("type") == 0) {
			partij = Session.Instance.currentPartijen.get(bundle.getInt("index"));
			this.vanuitWinkelwagen = false;
		} else {
			partij = Session.Instance.currentVerdelingen.get(bundle.getInt("index"));
			this.vanuitWinkelwagen = true;
		}

		TextView uwOrder = (TextView)findViewById(R.id.uwOrder);
		uwOrder.setText(res.getString(R.string.UwOrder)+"\r\n"+ClientComm.getInstance().userId+":");
		uwOrder.setVisibility(partij.IsAanvoerPartij ? View.GONE : View.VISIBLE);
		TextView vertrekdagLbl = (TextView)findViewById(R.id.label1);
		vertrekdagLbl.setText(Config.Leverdatum ? R.string.Leverdatum : R.string.vertrekdag);
		txtVertrekdag = (TextView)findViewById(R.id.vertrekdag);
		Ordernummer order = Session.Instance.getOrdernummer(Session.Instance.ordnr);
		txtVertrekdag.setText(order != null ? order.Text : "-");
		// The departure/delivery-day row is only kept when the stock data has order numbers at
		// all.
		if (!Session.Instance.getVoorraden(this, false).HasOrdernummers())
			findViewById(R.id.vertrekdagLayout).setVisibility(View.GONE);
		txtOmschrijving = (TextView)findViewById(R.id.txtOmschrijving);
		txtOmschrijving.setText(partij.Omschrijving);
		txtOmschrijving.setTextColor(partij.getTextColor(res));

		ZoomButton zoomBtn = (ZoomButton)findViewById(R.id.zoomButton1);
		zoomBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startZoom();
			}
		});
		zoomBtn.setVisibility(partij.Zoom ? View.VISIBLE : View.GONE);

		fotoProgress = (ProgressBar)findViewById(R.id.progressBar1);
		fotos = new ArrayList<Bitmap>();
		imagesGallery = (Gallery)findViewById(R.id.gallery1);
		imagesGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				startZoom();
			}
		});
		// Fill the photo list before the adapter is created so the gallery starts with either the
		// cached photos or the loading placeholder.
		setFoto();
		imagesGallery.setAdapter(new ArrayImageAdapter(this, fotos));
		imagesGallery.setSpacing(5);

		kenmerkenLinks = new TextView[6];
		kenmerkenLinks[0] = (TextView)findViewById(R.id.kenmerk1);
		kenmerkenLinks[1] = (TextView)findViewById(R.id.kenmerk2);
		kenmerkenLinks[2] = (TextView)findViewById(R.id.kenmerk3);
		kenmerkenLinks[3] = (TextView)findViewById(R.id.kenmerk4);
		kenmerkenLinks[4] = (TextView)findViewById(R.id.kenmerk5);
		kenmerkenLinks[5] = (TextView)findViewById(R.id.kenmerk1_6);

		kenmerkenRechts = new TextView[7];
		kenmerkenRechts[0] = (TextView)findViewById(R.id.kenmerk6);
		kenmerkenRechts[1] = (TextView)findViewById(R.id.kenmerk7);
		kenmerkenRechts[2] = (TextView)findViewById(R.id.kenmerk8);
		kenmerkenRechts[3] = (TextView)findViewById(R.id.kenmerk9);
		kenmerkenRechts[4] = (TextView)findViewById(R.id.kenmerk10);
		kenmerkenRechts[5] = (TextView)findViewById(R.id.kenmerk11);
		kenmerkenRechts[6] = (TextView)findViewById(R.id.kenmerk12);

		valuesLinks = new TextView[6];
		valuesLinks[0] = (TextView)findViewById(R.id.value1);
		valuesLinks[1] = (TextView)findViewById(R.id.value2);
		valuesLinks[2] = (TextView)findViewById(R.id.value3);
		valuesLinks[3] = (TextView)findViewById(R.id.value4);
		valuesLinks[4] = (TextView)findViewById(R.id.value5);
		valuesLinks[5] = (TextView)findViewById(R.id.value1_6);

		valuesRechts = new TextView[7];
		valuesRechts[0] = (TextView)findViewById(R.id.value6);
		valuesRechts[1] = (TextView)findViewById(R.id.value7);
		valuesRechts[2] = (TextView)findViewById(R.id.value8);
		valuesRechts[3] = (TextView)findViewById(R.id.value9);
		valuesRechts[4] = (TextView)findViewById(R.id.value10);
		valuesRechts[5] = (TextView)findViewById(R.id.value11);
		valuesRechts[6] = (TextView)findViewById(R.id.value12);

		kenmerkenLang = new TextView[1];
		kenmerkenLang[0] = (TextView)findViewById(R.id.kenmerkLang1);

		valuesLang = new TextView[1];
		valuesLang[0] = (TextView)findViewById(R.id.valueLang1);

		prijsRegels = new TableRow[4];
		prijsRegels[0] = (TableRow)findViewById(R.id.prijzen1);
		prijsRegels[1] = (TableRow)findViewById(R.id.prijzen2);
		prijsRegels[2] = (TableRow)findViewById(R.id.prijzen3);
		prijsRegels[3] = (TableRow)findViewById(R.id.prijzen4);

		prijsVanaf = new TextView[4];
		prijsVanaf[0] = (TextView)findViewById(R.id.prijsVanaf1);
		prijsVanaf[1] = (TextView)findViewById(R.id.prijsVanaf2);
		prijsVanaf[2] = (TextView)findViewById(R.id.prijsVanaf3);
		prijsVanaf[3] = (TextView)findViewById(R.id.prijsVanaf4);

		prijsValuta = new TextView[4];
		prijsValuta[0] = (TextView)findViewById(R.id.valuta1);
		prijsValuta[1] = (TextView)findViewById(R.id.valuta2);
		prijsValuta[2] = (TextView)findViewById(R.id.valuta3);
		prijsValuta[3] = (TextView)findViewById(R.id.valuta4);

		prijzen = new TextView[4];
		prijzen[0] = (TextView)findViewById(R.id.prijs1);
		prijzen[1] = (TextView)findViewById(R.id.prijs2);
		prijzen[2] = (TextView)findViewById(R.id.prijs3);
		prijzen[3] = (TextView)findViewById(R.id.prijs4);

		koopAantal = (EditText)findViewById(R.id.aantal);
		koopEenheid = (Spinner)findViewById(R.id.verkoopeenheid);
		koopPrijs = (TextView)findViewById(R.id.verdeelPrijs);

		// Selecting all text on tap lets a new quantity overwrite the old one directly.
		koopAantal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				koopAantal.selectAll();
			}
		});

		koopAantal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action sends the purchase. Returning false leaves the event
				// unconsumed, so the editor still does its default handling.
				if (!binding && actionId == EditorInfo.IME_ACTION_DONE)
					wijzigKoop();
				return false;
			}
		});

		// The spinner positions match partij.Eenheden. setKoop and selectDefaultEenheid select by
		// index into this array.
		ArrayAdapter<Partij.Verkoopeenheid> eenheidAdapter = new ArrayAdapter<Partij.Verkoopeenheid>(this, android.R.layout.simple_spinner_item, partij.Eenheden);
		eenheidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		koopEenheid.setAdapter(eenheidAdapter);
		koopEenheid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				onEenheidChanged();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Filling order matters: the default unit is selected before setKoop, so an existing
		// purchase can override it with its own unit.
		binding = true;
		selectDefaultEenheid();
		setKenmerken();
		setPrijzen();
		setKoop();
		koopAantal.setEnabled(!partij.ReadOnly);
		// The unit spinner can only be changed when the lot is editable and offers more than one
		// unit.
		koopEenheid.setEnabled(!partij.ReadOnly && partij.Eenheden.length>1);
		binding = false;
	}

	/**
	 * The zoom screen gets the same type/index encoding this activity received, plus the selected
	 * gallery position. Nothing happens for lots without zoom.
	 */
	protected void startZoom() {
		if (partij != null && partij.Zoom) {
			int currentImagePosition = imagesGallery.getSelectedItemPosition();
			Intent intent = new Intent(this, DetailZoomActivity.class);
			intent.putExtra("type", vanuitWinkelwagen ? 1 : 0);
			intent.putExtra("index", partij.Index);
			intent.putExtra("imagePosition", currentImagePosition);
			startActivity(intent);
		}
	}

	/**
	 * With no purchase yet, a unit change only shows that unit's price. With an existing purchase,
	 * the change is sent right away through wijzigKoop using the current quantity.
	 */
	protected void onEenheidChanged() {
		if (!binding) {
			if (partij.Koop == null) {
				Partij.Verkoopeenheid ve = (Partij.Verkoopeenheid)koopEenheid.getSelectedItem();
				koopPrijs.setText(String.format("%1.2f", ve.Prijs));
			}
			else
				wijzigKoop();
		}
	}

	static final int DIALOG_WACHTWOORD = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_WACHTWOORD:
			dialog = new Dialog(getApplicationContext());
			dialog.setContentView(R.layout.koopwachtwoord);
			dialog.setTitle(R.string.HerhaalWachtwoord);

			break;
		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Returns true when no repeat password is configured or the session already confirmed it.
	 * Otherwise it opens a dialog and returns false, so the caller stops. OK stores whether the
	 * entry matched ClientComm's password and calls wijzigKoop again, which runs this check once
	 * more; a wrong entry leaves the flag false and reopens the dialog. Cancel resets the fields
	 * from the stored purchase.
	 */
	private Boolean checkKoopWachtwoord() {
		if (Config.KoopWachtwoord && !Session.Instance.koopWachtwoord) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.HerhaalWachtwoord);

			// Set up the input
			final EditText input = new EditText(this);
			input.setHint(R.string.Wachtwoord);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(input);

			// Set up the buttons
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Session.Instance.koopWachtwoord = input.getText().toString().equals(ClientComm.instance.password);
					wijzigKoop();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setKoop();
				}
			});

			builder.create().show();
			return false;
		}
		return true;
	}

	/**
	 * Sends the quantity and unit in the fields as the new purchase for this lot. When the
	 * delivery date must be confirmed first, it shows a non-cancelable notice and sends nothing.
	 * OK on that notice leaves this screen for the confirmation step.
	 */
	private void wijzigKoop() {
		if (Config.LeverdatumBevestigen && !Session.Instance.ordnrBevestigd) {
			Resources res = this.getResources();
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle("");
			dlgAlert.setMessage(res.getString(R.string.LeverdatumBevestigen));
			dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gaNaarLeverdatumBevestigen();
				}
			});
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();
		}
		else {
			int aantal = Parser.toInt(koopAantal);
			Partij.Verkoopeenheid eenheid = (Partij.Verkoopeenheid)koopEenheid.getSelectedItem();
			String levdat = null;

			// Decides whether anything needs sending. Example: no purchase and quantity 0 gives
			// false, so nothing is sent; an existing 10 x unit-from-1 purchase against fields 10
			// and unit-from-1 is compared by Koop.equals on quantity and the unit's VanafStuks.
			boolean koopGewijzigd;
			if (partij.Koop == null)
				koopGewijzigd = aantal != 0;
			else
				koopGewijzigd = !partij.Koop.equals(aantal, eenheid.VanafStuks);
			// The password check runs only for a real change, so an unchanged quantity never
			// triggers the dialog.
			if (koopGewijzigd && checkKoopWachtwoord()) {
					KoopResult result = ClientComm.getInstance().Koop(vanuitWinkelwagen, partij, aantal, eenheid.VanafStuks, levdat, eenheid.Handling);
					boolean partijGewijzigd = false;
					if (result.Partij != null) {
						// The returned lot takes over the list position and list id of the old
						// one, so later zoom intents and list updates still address the same row.
						result.Partij.Index = partij.Index;
						result.Partij.listId = partij.listId;
						partij = result.Partij;
						partijGewijzigd = true;
					}
					String melding;
					Resources res = getResources();
					if (result.Result == 1) {
						// Result 1 counts as success. A missing lot, missing purchase or quantity
						// 0 in the reply all clear the purchase, and the toast then reports a
						// cancellation instead of a confirmation such as "10x" plus the unit.
						partij.Koop = result.Partij == null || result.Partij.Koop == null || result.Partij.Koop.Aantal == 0 ? null : result.Partij.Koop;

						binding = true;
						setKoop();
						setKenmerken();
						setPrijzen();
						binding = false;

						if (partij.Koop == null)
							melding = res.getString(R.string.KoopGeannuleerd);
						else
							melding = res.getString(R.string.KoopBevestiging)+" "+partij.Koop.Aantal+"x"+partij.Koop.Eenheid;
					}
					else {
						// On failure, only the purchase fields are reset from the lot, which may
						// already be the lot the server returned, and the server's response text
						// is appended to the error message.
						binding = true;
						setKoop();
						binding = false;

						melding = res.getString(R.string.KoopFout)+" "+(result.Respons != null ? result.Respons : "");
					}

					// The main screen is only updated when the server sent a lot. Cart lots update
					// the cart row, plus the cart header and stock row when these are present;
					// stock lots update the stock row.
					if (partijGewijzigd) {
						ShopApplication app = getApp();

						if (vanuitWinkelwagen) {
							app.main.updatePartijWinkelwagen(partij);
							if (result.WinkelwagenHeaderUpdate != null)
								app.main.updateWinkelwagenHeader(result.WinkelwagenHeaderUpdate);
							if (result.PartijVoorraad != null)
								app.main.updatePartijVoorraad(result.PartijVoorraad);
						}
						else {
							app.main.updatePartijVoorraad(partij);
						}
					}

					if (melding.length() > 0) {
						Toast t = Toast.makeText(this, melding, Toast.LENGTH_SHORT);
						// The toast is shown near the top, 200 px down, so it is not hidden behind
						// the on-screen keyboard used for the quantity.
						t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
						t.show();
					}
			}
		}
	}

	protected void gaNaarLeverdatumBevestigen() {
		// This screen closes first, then the main screen is asked to open the delivery-date
		// confirmation.
		finish();
		getApp().main.gaNaarLeverdatumBevestigen();
	}

	ShopApplication getApp() {
		return (ShopApplication)getApplication();
	}

	private void selectDefaultEenheid() {
		koopEenheid.setSelection(partij.getDefaultVerkoopeenheidIndex());
	}

	/**
	 * Rebuilds the gallery list from the lot's cached detail photos. The gallery takes the larger
	 * width and the larger height of the two photos; 800x600 with 600x800 gives 800x800, so the
	 * gallery becomes square. With no cached first photo, it shows the placeholder at a 971x647
	 * aspect and queues downloads. The second photo is only queued when the first image is valid
	 * too.
	 */
	private void setFoto() {
		fotos.clear();
		Bitmap foto = partij.getFotoDetail();
		Bitmap foto2 = partij.getFotoDetail2();
		if (foto != null) {
			int galleryWidth = foto.getWidth();
			int galleryHeight = foto.getHeight();
			fotos.add(foto);
			if (foto2 != null) {
				fotos.add(foto2);
				int foto2Width = foto2.getWidth();
				int foto2Height = foto2.getHeight();

				if (galleryWidth < foto2Width)
					galleryWidth = foto2Width;
				if (galleryHeight < foto2Height)
					galleryHeight = foto2Height;
			}
			fotoProgress.setVisibility(View.INVISIBLE);
			setGalleryViewSize(galleryWidth, galleryHeight);
		}
		else {
			fotos.add(BitmapFactory.decodeResource(getResources(), R.drawable.fotoloading));
			// Example: on a 1080 px wide screen, 1080 / (971/647) is about 719.6, so the gallery
			// becomes 1080 x 719 px.
			setGalleryViewSize(971, 647);

			if (partij.Image.isValid()) {
				fotoProgress.setVisibility(View.VISIBLE);

				ImageRequest request = new ImageRequest();
				request.Index = partij.Index;
				request.image = partij.ImageDetail;
				request.listener = this;
				ImageDownloadTask.getSingleImageDownloader().addRequest(request);

				if (partij.Image2.isValid()) {
					ImageRequest request2 = new ImageRequest();
					request2.Index = partij.Index;
					request2.image = partij.ImageDetail2;
					request2.listener = this;
					ImageDownloadTask.getSingleImageDownloader().addRequest(request2);
				}
			}
			else
				fotoProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each gallery item is the full screen width, and its height keeps the bitmap's aspect ratio.
	 * The float height is truncated to whole pixels.
	 */
	private void setImageViewSize(ImageView image, int imgWidth, int imgHeight) {
		float ratio = (float)imgWidth / (float)imgHeight;
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int width_screen_px = dm.widthPixels;
		float height_px = (width_screen_px / ratio);
		Gallery.LayoutParams lp= new Gallery.LayoutParams(width_screen_px, (int)height_px);
		image.setLayoutParams(lp);
	}

	/**
	 * Same sizing rule as setImageViewSize, applied to the whole gallery and centered in its
	 * RelativeLayout parent.
	 */
	private void setGalleryViewSize(int imgWidth, int imgHeight) {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int width_screen_px = dm.widthPixels;
		float ratio = (float)imgWidth / (float)imgHeight;
		float height_px = (width_screen_px / ratio);
		RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(width_screen_px, (int)height_px);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		imagesGallery.setLayoutParams(lp);
	}

	/**
	 * The left column is filled in order, with running index i. The plate and cart contents rows
	 * only appear when above zero, and later rows move up to fill the gap. Example: both zero
	 * gives i = 4 after stock and container, so slots 4 and 5 are hidden. A negative colli or
	 * stock count shows "?".
	 */
	private void setKenmerken() {
		kenmerkenLinks[0].setText(R.string.Colli);
		valuesLinks[0].setText(partij.Colli >= 0 ? Integer.toString(partij.Colli) : "?");
		kenmerkenLinks[1].setText(R.string.InhoudColli);
		valuesLinks[1].setText(Integer.toString(partij.Inhoud));
		int i = 2;
		if (partij.InhoudPlaat > 0) {
			kenmerkenLinks[i].setText(R.string.InhoudPlaat);
			valuesLinks[i++].setText(Integer.toString(partij.InhoudPlaat));
		}
		if (partij.InhoudKar > 0) {
			kenmerkenLinks[i].setText(R.string.InhoudKar);
			valuesLinks[i++].setText(Integer.toString(partij.InhoudKar));
		}
		kenmerkenLinks[i].setText(R.string.StuksOpVoorraad);
		valuesLinks[i++].setText(partij.Stuks >= 0 ? Integer.toString(partij.Stuks) : "?");
		kenmerkenLinks[i].setText(R.string.Fust);
		valuesLinks[i++].setText(partij.Fustcode);
		for (int n = i; n < 6; n++) {
			kenmerkenLinks[n].setVisibility(View.GONE);
			valuesLinks[n].setVisibility(View.GONE);
		}

		// The grower row only shows for a non-empty name.
		if (partij.Kweker != null && partij.Kweker.length() > 0) {
			kenmerkenLang[0].setVisibility(View.VISIBLE);
			kenmerkenLang[0].setText(R.string.Kweker);
			valuesLang[0].setVisibility(View.VISIBLE);
			valuesLang[0].setText(partij.Kweker);
		} else {
			kenmerkenLang[0].setVisibility(View.GONE);
			valuesLang[0].setVisibility(View.GONE);
		}

		// At most the first 7 attributes are shown. Null entries and slots past the array's end
		// are hidden and their text cleared, so the rows left over from an earlier fill disappear.
		for (int j = 0; j < 7; j++) {
			Partij.Kenmerk k = partij.Kenmerken == null || partij.Kenmerken.length <= j ? null : partij.Kenmerken[j];
			if (k != null) {
				kenmerkenRechts[j].setVisibility(View.VISIBLE);
				valuesRechts[j].setVisibility(View.VISIBLE);
				kenmerkenRechts[j].setText(k.Label);
				valuesRechts[j].setText(k.Value);
			} else {
				kenmerkenRechts[j].setVisibility(View.GONE);
				kenmerkenRechts[j].setText("");
				valuesRechts[j].setVisibility(View.GONE);
				valuesRechts[j].setText("");
			}
		}
	}

	/**
	 * Uses the lot's price tiers when present, otherwise its sales units, and shows at most 4. The
	 * "from N pieces" text only appears when there is more than one tier. Prices use String.format
	 * without a locale, so the decimal separator follows the device locale.
	 */
	private void setPrijzen() {
		Resources res = getResources();
		Partij.Verkoopeenheid[] prijzen = partij.Prijzen != null ? partij.Prijzen : partij.Eenheden;
		for (int i = 0; i < 4; i++) {
			Partij.Verkoopeenheid ve = prijzen == null || prijzen.length <= i ? null : prijzen[i];
			if (ve != null) {
				prijsRegels[i].setVisibility(View.VISIBLE);
				prijsVanaf[i].setText(prijzen.length > 1 ? String.format(res.getString(R.string.VanafStuks), ve.VanafStuks) : "");
				prijsValuta[i].setText(partij.Valcod);
				this.prijzen[i].setText(String.format("%1.2f", ve.Prijs));
			} else {
				prijsRegels[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Copies the stored purchase into the quantity, price and unit views. With no purchase, it
	 * clears the quantity and goes back to the default unit; the price view keeps its last text.
	 */
	private void setKoop()
	{
		Koop koop = partij.Koop;
		if (koop != null) {
			koopAantal.setText(Integer.toString(koop.Aantal));
			koopPrijs.setText(String.format("%1.2f", koop.Prijs));
			koopEenheid.setSelection(partij.getEenheid(koop));
		}
		else {
			koopAantal.setText("");
			selectDefaultEenheid();
		}
	}

	/**
	 * Called once per finished request, so with two photos it runs twice. setFoto rereads the
	 * cached photos from the lot each time, and the adapter is then told its shared list changed.
	 */
	@Override
	public void onImageReceived(ImageRequest request){
		setFoto();
		((ArrayImageAdapter)imagesGallery.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Gallery adapter over the shared photo list. getView builds a new ImageView on every call,
	 * stretched with FIT_XY to the screen-width size computed by setImageViewSize. Every item id
	 * is 0.
	 */
	public class ArrayImageAdapter extends ArrayAdapter<Bitmap> {
		private Context context;
		private List<Bitmap> collection;

		public ArrayImageAdapter(Context context, List<Bitmap> collection) {
			super(context, android.R.layout.simple_gallery_item, collection);
			this.context = context;
			this.collection = collection;
		}

		public int getCount() {
			return collection.size();
		}

		public Bitmap getItem(int position) {
			return collection.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap foto = getItem(position);
			ImageView imageView = new ImageView(context);
			imageView.setId(position);
			imageView.setImageBitmap(foto);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			setImageViewSize(imageView, foto.getWidth(), foto.getHeight());
			return imageView;
		}
	}
}
