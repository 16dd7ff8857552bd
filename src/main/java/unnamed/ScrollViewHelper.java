/*
 * Chooses the scroll feedback object once, at construction. API 35 and above get a platform
 * version tied to the view, and older versions get a fallback that never receives the view.
 */
package unnamed;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

/**	ScrollViewHelper picks the scroll feedback implementation for an
 * {@link androidx.core.widget.NestedScrollView} by platform version.
 */
public final class ScrollViewHelper {

	public final ScrollFeedback implementation;

	public ScrollViewHelper(NestedScrollView view) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			implementation = new PlatformScrollFeedback(view);
		} else {
			implementation = new FallbackScrollFeedback();
		}
	}

}
