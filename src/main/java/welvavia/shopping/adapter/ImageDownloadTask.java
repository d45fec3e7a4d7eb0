/*
 * Runs one background loop that loads images queued by addRequest and hands each finished request
 * to its listener on the UI thread. Each addRequest also replaces the accepted index range. A
 * request is dropped when its Index lies outside the range that is current when it is taken off
 * the queue.
 */
package welvavia.shopping.adapter;

import android.os.AsyncTask;
import android.util.Log;

import welvavia.shopping.ClientComm;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageDownloadTask extends AsyncTask<Void,ImageRequest,Void> {

	/**
	 * Created and executed on the first call; later calls return the same task.
	 */
	public static ImageDownloadTask getSingleImageDownloader() {
		if (singleImageDownloader == null) {
			singleImageDownloader = new ImageDownloadTask();
			singleImageDownloader.execute();
			}
		return singleImageDownloader;
		}

	static ImageDownloadTask singleImageDownloader;
	
	LinkedBlockingQueue<ImageRequest> tasks = new LinkedBlockingQueue<ImageRequest>();
	int indexFrom;
	int indexTo;
	
	public ImageDownloadTask() {
		}
	
	public void addRequest(ImageRequest request) {
		addRequest(request, request.Index, request.Index);
		}
	
	public void addRequest(ImageRequest request, int indexFrom, int indexTo) {
		synchronized (tasks) {
			try {
				this.indexFrom = indexFrom;
				this.indexTo = indexTo;
				tasks.put(request);
				tasks.notify();
				}
			catch (InterruptedException e) {
				e.printStackTrace();
				}
			}
		}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			while (true) {
				// The short poll, followed by a wait on the queue's monitor while the queue is
				// still empty, parks the loop until addRequest calls notify.
				ImageRequest request = tasks.poll(5, TimeUnit.MILLISECONDS);
				if (request == null) {
					synchronized (tasks) {
						if (tasks.isEmpty()) tasks.wait();
						}
					continue;
					}
				
				// Example: a request for row 3 that was queued before addRequest(r, 10, 25) is
				// skipped when it is reached, since 3 < 10.
				if (request.Index < indexFrom || request.Index > indexTo) {
					Log.w("ImageDownload", "Request voor '"+ request.image.url + "' buiten bereik: "+ request.Index + " niet in ["+ indexFrom + "," + indexTo + "]");
					continue;
					}
				
				ClientComm.getImageInstance().loadImage(request.image.key, request.image.url);
				
				// onProgressUpdate then calls the request's listener on the UI thread.
				publishProgress(request);
				}
			}
		catch (InterruptedException ie) {
			// An interrupt, such as one from cancel(true), ends the loop and the task.
			Log.d("ImageDownload", "interrupted: "+ ie.toString());
			
			Log.w("ImageDownload", "doInBackground gestop");
			}
		return null;
		}
	
	@Override
	protected void onProgressUpdate(ImageRequest... requests) {
		ImageRequest r = requests[0];
		r.listener.onImageReceived(r);
		}
	
	@Override
	protected void onPostExecute(Void result) {
		}
	
	public interface Listener {
		public void onImageReceived(ImageRequest request);
		};
	}
