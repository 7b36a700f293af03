package belnelix.com.segurphone;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real ViewAnimator run in place of Robolectric's own shadow, which starts no animation,
 * so PageEngine's onAnimationEnded runs as on a device. Listed in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
