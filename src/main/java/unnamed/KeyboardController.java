/*
 * Holds either a view or a WindowInsetsController, depending on which constructor ran. show and
 * hide prefer the controller and otherwise go through the view's InputMethodManager. When both are
 * null, the calls do nothing.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

/** Shows and hides the keyboard through a view's input method, or through an insets controller. */
public final class KeyboardController {
    private final View view;
    private final WindowInsetsController controller;

    public KeyboardController(View view) {
        this.view = view;
        this.controller = null;
    }

    public KeyboardController(WindowInsetsController controller) {
        this.view = null;
        this.controller = controller;
    }

    public void show() {
        if (controller != null) {
            controller.show(WindowInsets.Type.ime());
            return;
        }
        if (view == null) {
            return;
        }
        // The view takes focus first, because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, 0);
    }

    public void hide() {
        if (controller != null) {
            controller.hide(WindowInsets.Type.ime());
            return;
        }
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by window token, so the view need not have focus; a detached view has no
        // token to pass.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
