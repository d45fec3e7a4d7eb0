/*
 * Replaces Robolectric's TabHost and TabSpec shadows with empty ones, so the platform's own code
 * handles tab selection and its listener calls.
 */
package welvavia.shopping;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own TabHost and TabSpec run. Robolectric's shadow calls the tab listener
 * again when the current tab is chosen once more, as the pager does in answer to a tab change, so
 * each visit to the cart would load it twice and the later load would overwrite a remark being
 * typed.
 */
@Implements(TabHost.class)
public class EchteTabHost extends ShadowViewGroup {

	/**
	 * An empty shadow for TabSpec, so that the platform's own spec code runs as well.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class EchteTabSpec {
	}
}
