package welvavia.shopping;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's own ViewAnimator run. Robolectric's shadow keeps the displayed child in a
 * field of its own, so ViewSwitcher.getNextView, which reads the real one, never follows it and a
 * list row that once showed its progress view would never show its item.
 */
@Implements(ViewAnimator.class)
public class EchteViewAnimator extends ShadowViewGroup {
}
