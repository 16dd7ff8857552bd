package unnamed;

import android.view.Window;

/** API 26 to 29: the same flags as the base implementation. */
public class InsetsControllerImplApi26 extends InsetsControllerImplBase {
    public InsetsControllerImplApi26(Window window, KeyboardController keyboard) {
        super(window, keyboard);
    }
}
