/*
 * Base class for every Robolectric test here. Before each test it starts a fresh webshop, resets
 * the statics that outlive a test, and sets Config to defaults that point at that webshop. After
 * each test it stops background image work. wacht lets asynchronous work finish by idling the main
 * looper until a condition holds, and volgende and aanmelden build on it to follow the activity
 * that a screen starts. Tests set Config flags after this setup and before they build activities,
 * because the defaults are written again at the start of every test.
 */
package welvavia.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import webshop.Webshop;
import welvavia.shopping.adapter.ImageCache;
import welvavia.shopping.adapter.ImageDownloadTask;

/**
 * Plays the host for the tests and the start: runs the webshop stand-in, points Config at it once
 * the Application has been created, and gives AsyncTask the pool executor that Android gives apps
 * with a target up to 12. Statics that outlive a test are put back first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected Webshop webshop;

	@Before
	public void startHost() throws Exception {
		webshop = Webshop.start();
		// With AsyncTask's serial default, one endless image download would block every later
		// task.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// A new Session and emptied cookies mean that no sign-in state carries over from the
		// previous test.
		Session.Instance = new Session();
		ClientComm.destroy();
		ClientComm.sessieCookie = ClientComm.fsauthCookie = ClientComm.authCookie = ClientComm.authUserId = "";
		WinkelwagenFragment.Instance = null;
		// Nulling these singletons makes the next use create them again, so each test starts with
		// an empty image cache and no downloader.
		ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
		ReflectionHelpers.setStaticField(ImageDownloadTask.class, "singleImageDownloader", null);
		Config.Test = false;
		Config.ShowProgress = false;
		Config.KoopWachtwoord = false;
		Config.OrdnrBijOpstartenKiezen = false;
		Config.NotificatieTest = false;
		Config.LeverdatumBevestigen = false;
		Config.WinkelwagenHeader = Config.WinkelWagenHeaderType.DEFAULT;
		Config.StartUpTab = Config.Tab.PARTIJ;
		Config.APPVERSION = "";
		// Both URLs come from the webshop started above.
		Config.BASEURL = webshop.baseUrl();
		Config.BASEURLIMG = webshop.imageUrl();
	}

	/**
	 * Ends the image downloaders' endless loops, which would otherwise hold pool threads for good,
	 * and delivers what they still post before the next test's activities start.
	 */
	@After
	public void stopHost() {
		// Only threads named as AsyncTask's pool threads are interrupted. The wait lets them leave
		// RUNNABLE before the looper delivers what they posted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("AsyncTask #")) t.interrupt();
		}
		wacht(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work that the condition waits for has come back. */
	public static void wacht(BooleanSupplier klaar) {
		// Waits 15 seconds at most and polls every 10 ms. The condition is checked only after an
		// idle pass, so a condition that is already true still runs the looper once.
		long eind = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < eind) {
			shadowOf(Looper.getMainLooper()).idle();
			if (klaar.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the test with an exception instead of being
				// ignored.
				throw new RuntimeException(e);
			}
		}
		fail("time-out");
	}

	/** Fills in and sends the sign-in form, as the user does. */
	public static void vulIn(SplashActivity splash, String user, String pass) {
		((EditText) splash.findViewById(R.id.username)).setText(user);
		((EditText) splash.findViewById(R.id.password)).setText(pass);
		splash.findViewById(R.id.button1).performClick();
	}

	/** The intent that the activity starts next, once the background work has returned. */
	public static Intent volgende(Activity activity) {
		Intent[] gestart = new Intent[1];
		// getNextStartedActivity consumes the intent, so each call returns the next one. The
		// one-element array lets the lambda hand the intent out.
		wacht(() -> (gestart[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return gestart[0];
	}

	/** Signs in through SplashActivity and opens the MainActivity that it starts. */
	public MainActivity aanmelden(String user, String pass) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		vulIn(splash, user, pass);
		Intent main = volgende(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// MainActivity is built from the intent that the splash screen started, so its extras
		// reach onCreate.
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}
}
