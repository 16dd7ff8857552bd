/*
 * Maps each WindowInsetsCompat type bit in the mask to a decor-view visibility flag or to the
 * keyboard controller. Each bit is checked on its own, so one call can act on several types.
 * Status bars also touch the window's FLAG_FULLSCREEN, but only when shown.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Below API 30: system UI visibility flags for the bars, the input method for the keyboard. */
public class InsetsControllerImplBase extends InsetsControllerImpl {
    protected final Window window;
    protected final KeyboardController keyboard;

    public InsetsControllerImplBase(Window window, KeyboardController keyboard) {
        this.window = window;
        this.keyboard = keyboard;
    }

    @Override
    public void show(int types) {
        if ((types & STATUS_BARS) != 0) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
            // Showing also clears the window-level fullscreen flag, which the decor flag alone
            // would not undo; hide never sets it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((types & NAVIGATION_BARS) != 0) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
        }
        if ((types & IME) != 0) {
            keyboard.show();
        }
    }

    @Override
    public void hide(int types) {
        if ((types & STATUS_BARS) != 0) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        }
        if ((types & NAVIGATION_BARS) != 0) {
            setSystemUiFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
        }
        if ((types & IME) != 0) {
            keyboard.hide();
        }
    }

    @SuppressWarnings("deprecation")
    private void setSystemUiFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Read-modify-write keeps the other visibility flags intact; with HIDE_NAVIGATION set, for
        // example, clearing FULLSCREEN still leaves navigation hidden.
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
