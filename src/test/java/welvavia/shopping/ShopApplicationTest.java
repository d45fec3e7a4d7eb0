/*
 * Fills the image cache with four images through the image loader and reads two of them. It then
 * calls the application's onLowMemory to see which images survive.
 */
package welvavia.shopping;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import welvavia.shopping.adapter.ImageCache;

/** Low memory frees the least recently used half of the image cache. */
public class ShopApplicationTest extends Harness {

	@Test
	public void weinigGeheugenRuimtDeMinstGebruikteHelftOp() {
		ImageCache cache = ImageCache.getCache();
		for (String key : new String[] {"A_3.jpg", "B_3.jpg", "C_3.jpg", "D_3.jpg"}) {
			assertNotNull(ClientComm.getImageInstance().loadImage(key, Config.BASEURLIMG + key));
		}
		// Reading A and B makes C and D the least recently used, so those two of the four are
		// dropped.
		cache.get("A_3.jpg");
		cache.get("B_3.jpg");
		((ShopApplication) RuntimeEnvironment.getApplication()).onLowMemory();
		assertNotNull(cache.get("A_3.jpg"));
		assertNotNull(cache.get("B_3.jpg"));
		assertNull(cache.get("C_3.jpg"));
		assertNull(cache.get("D_3.jpg"));
	}
}
