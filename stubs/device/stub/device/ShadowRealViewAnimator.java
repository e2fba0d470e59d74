// A shadow for the phone and the tests, in place of Robolectric 4.18.1's ShadowViewAnimator, which
// keeps its own displayed-child counter: ViewSwitcher.getNextView still reads ViewAnimator's, so an
// ImageSwitcher filled a second time would show its empty child. This shadow has no methods of
// its own, so ViewAnimator's real code runs, as on a device.
package stub.device;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty Robolectric shadow for ViewAnimator that adds nothing to what it inherits from
 * ShadowViewGroup.
 */
@Implements(ViewAnimator.class)
public class ShadowRealViewAnimator extends ShadowViewGroup {
}
