/*
 * Static wrappers around the platform WindowInsets.Builder. newBuilder starts a builder from an
 * existing WindowInsets, and each setter passes one kind of insets to that builder. A caller
 * therefore creates the builder first, then applies any number of setters before building. The
 * setters return nothing, so calls cannot be chained through these helpers.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;

/**
 * A utility class to call {@link android.view.WindowInsets.Builder} methods.
 */
public abstract class WindowInsetsBuilders {

    /**
     * The new builder starts from the values of the given insets, and each setter then overwrites
     * only the insets type it names.
     */
    public static WindowInsets.Builder newBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets systemWindowInsets) {
        builder.setSystemWindowInsets(systemWindowInsets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets stableInsets) {
        builder.setStableInsets(stableInsets);
    }

    public static void setSystemGestureInsets(WindowInsets.Builder builder, Insets systemGestureInsets) {
        builder.setSystemGestureInsets(systemGestureInsets);
    }

    public static void setMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets mandatorySystemGestureInsets) {
        builder.setMandatorySystemGestureInsets(mandatorySystemGestureInsets);
    }

    public static void setTappableElementInsets(WindowInsets.Builder builder, Insets tappableElementInsets) {
        builder.setTappableElementInsets(tappableElementInsets);
    }

}
