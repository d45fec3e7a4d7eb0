/*
 * Empties the image cache when memory is low. At creation it puts a Handler into
 * ClientComm.uiUnauthorizedHandler; every message it gets reopens the splash screen of the
 * registered MainActivity.
 */
package welvavia.shopping;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

import welvavia.shopping.adapter.ImageCache;

public class ShopApplication extends Application {

	public MainActivity main;

	long lastStartSplash = 0;

	/** Wordt aangeroepen wanneer het systeem weinig geheugen heeft */
	public void onLowMemory() {
		super.onLowMemory();
		ImageCache.getCache().cleanup();
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ClientComm.uiUnauthorizedHandler = new Handler() {
			public void handleMessage(Message msg) {
				onUnauthorized();
			}
		};
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Runs at most once per 10 seconds and only with main set. Example: splash at 0 ms, message at
	 * 4000 ignored, at 12000 shown.
	 */
	private void onUnauthorized() {
		long currentTime = System.currentTimeMillis();

		if (currentTime - lastStartSplash > 10000 && this.main != null) {
			lastStartSplash = currentTime;
			this.main.startSplash();
		}
	}
	
}
