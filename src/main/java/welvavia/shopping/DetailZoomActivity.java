/*
 * Shows one lot's photo full screen and lets the user pan and fling it in both directions.
 * onCreate picks the lot from the session's lot list or its distribution list, depending on the
 * "type" extra. It shows the lot's detail bitmap first, then calls setFoto for the zoom image. If
 * that image is not yet cached, setFoto queues a download with this activity as listener.
 * onImageReceived then runs setFoto again. Touch input pans a vertical ScrollView and a horizontal
 * ScrollView together, so the image can move on both axes.
 */
package welvavia.shopping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import welvavia.shopping.adapter.Image;
import welvavia.shopping.adapter.ImageDownloadTask;
import welvavia.shopping.adapter.ImageRequest;

public class DetailZoomActivity extends FragmentActivity implements ImageDownloadTask.Listener {
	boolean binding = false;
	/**
	 * True when the lot came from the cart's distribution list ("type" other than 0), false when
	 * it came from the lot list.
	 */
	boolean vanuitWinkelwagen = false;
	ProgressBar fotoProgress;
	Partij partij;
	ImageView imgFoto;

	private ScrollView vScroll;
	private HorizontalScrollView hScroll;
	private VelocityTracker mVelocityTracker;
	private float mx;
	private float my;
	int mMinimumVelocity;
	int mTouchSlop;
	/**
	 * Which photo of the lot to show. setFoto maps 1 to the second photo and anything else to the
	 * first.
	 */
	private int imagePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.detail_zoom);
        
        setTitle("Detailpagina");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Any "type" value other than 0 reads from currentVerdelingen, so the "index" extra must
        // be valid for whichever list is chosen.
        if (bundle.getInt("type") == 0) {
	        partij = Session.Instance.currentPartijen.get(bundle.getInt("index"));
	        vanuitWinkelwagen = false;
        } else {
        	partij = Session.Instance.currentVerdelingen.get(bundle.getInt("index"));
        	vanuitWinkelwagen = true;
        }
        
        imagePosition = bundle.getInt("imagePosition", 0);

        vScroll = (ScrollView)findViewById(R.id.vScroll);
        hScroll = (HorizontalScrollView)findViewById (R.id.hScroll);
        imgFoto = (ImageView)findViewById (R.id.imageView1);
        fotoProgress = (ProgressBar)findViewById(R.id.progressBar1);
        
        // The smaller detail bitmap goes in first as a placeholder, so the view is not empty while
        // the zoom image is missing or still downloading.
        Bitmap foto = partij.getFotoDetail();
        if (foto != null) {
        	imgFoto.setImageBitmap (foto);
        }

        ViewConfiguration configuration = ViewConfiguration.get(getApplicationContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();

        // Runs after the views are bound, because setFoto touches imgFoto and fotoProgress.
        setFoto ();
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        // A tracker is obtained lazily on the first event of a gesture and recycled on ACTION_UP,
        // so each gesture measures its own velocity.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getAction()) {
            
            case MotionEvent.ACTION_DOWN: {
                mx = event.getX();
                my = event.getY();
                break;
            }
            
            case MotionEvent.ACTION_MOVE: {
                float curX = event.getX();
                float curY = event.getY();

                // The delta is the previous position minus the current one. For example, a finger
                // moving from x=100 to x=80 gives +20, so the content scrolls 20 px further and
                // follows the finger.
                vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
                hScroll.scrollBy((int) (mx - curX), (int) (my - curY));
                
                // Storing the current point makes the next ACTION_MOVE apply only the new
                // movement, not the total since ACTION_DOWN.
                mx = curX;
                my = curY;
                break;
            }
            
            case MotionEvent.ACTION_UP: {
                final VelocityTracker velocityTracker = mVelocityTracker;
                // A unit of 1000 gives velocities in pixels per second, the unit the fling
                // threshold is measured in.
                velocityTracker.computeCurrentVelocity(1000);
                int initialXVelocity = (int) velocityTracker.getXVelocity();
                int initialYVelocity = (int) velocityTracker.getYVelocity();
                // The two axis speeds are added, so a slow diagonal swipe can still pass the
                // threshold. The values are negated because content flings the opposite way to the
                // finger's velocity.
                if ((Math.abs(initialXVelocity) + Math.abs(initialYVelocity) > mMinimumVelocity)) {
                	vScroll.fling(-initialYVelocity);
                	hScroll.fling(-initialXVelocity);
                }
                if (mVelocityTracker != null) {
                    // Returns the tracker to the system pool; the next ACTION_DOWN obtains a new
                    // one through the null check at the top.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
            }
            
        }
        
        // Always reports the event as consumed, so every move in the gesture reaches this method.
        return true;
    }

	/**
	 * imagePosition 1 selects the second photo and any other value the first. A cached zoom bitmap
	 * is shown directly. Otherwise the image is hidden, unless the placeholder shows, and a download
	 * of the zoom image is queued, but only when the matching normal image is valid.
	 */
	private void setFoto() {
		Bitmap foto;
		switch (imagePosition) {
			case 1: foto = partij.getFotoZoom2(); break;
			default: foto = partij.getFotoZoom(); break;
		}

		if (foto != null) {
			imgFoto.setVisibility(View.VISIBLE);
			imgFoto.setImageBitmap(foto);
			fotoProgress.setVisibility(View.INVISIBLE);
		} else {
			if (imgFoto.getDrawable() == null) imgFoto.setVisibility(View.INVISIBLE);

			Image image;
			Image zoomImage;
			switch (imagePosition) {
				case 1:
					image = partij.Image2;
					zoomImage = partij.ImageZoom2;
					break;
				default:
					image = partij.Image;
					zoomImage = partij.ImageZoom;
					break;
			}

			if (image.isValid()) {
				fotoProgress.setVisibility(View.VISIBLE);
				ImageRequest request = new ImageRequest();
				// The lot's Index is sent with the request so the downloader can tell which lot
				// the zoom image belongs to.
				request.Index = partij.Index;
				request.image = zoomImage;
				request.listener = this;
				ImageDownloadTask.getSingleImageDownloader().addRequest(request);
			} else {
				fotoProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onImageReceived(ImageRequest request) {
		// Re-runs the full lookup, so whatever zoom bitmap the lot now holds is read again and
		// shown.
		setFoto();
	}
}
