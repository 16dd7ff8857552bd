/*
 * Picks an InsetsControllerImpl based on the platform version and keeps it in impl. The window
 * constructor chooses among API 35, API 30, API 26 and base implementations, each given a
 * KeyboardController built from the view. The API 30 and 35 choices wrap the window's platform
 * controller and also receive the window. The constructor that takes a platform controller only
 * chooses between the API 35 and API 30 implementations and sets no window.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** Compat for {@link WindowInsetsController}. */
public final class WindowInsetsControllerCompat {

    /**
     * Fixed at construction; its class depends on SDK_INT at that moment.
     */
    public final InsetsControllerImpl impl;

    /**
     * Gets a {@link WindowInsetsControllerCompat} for the given {@link Window}.
     *
     * @param window The window to get the controller for.
     * @param view The view handed to the keyboard controller.
     */
    public WindowInsetsControllerCompat(Window window, View view) {
        KeyboardController insetsController = new KeyboardController(view);
        int sdk = Build.VERSION.SDK_INT;
        // Checks run from newest to oldest, so an API 35 device gets the API 35 implementation
        // even though the API 30 condition also holds.
        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsControllerImplApi30 controller = new InsetsControllerImplApi35(window.getInsetsController(), insetsController);
            // The API 35 object is held through its API 30 type, so both branches assign the
            // window field the same way.
            controller.window = window;
            impl = controller;
        } else if (sdk >= Build.VERSION_CODES.R) {
            InsetsControllerImplApi30 controller = new InsetsControllerImplApi30(window.getInsetsController(), insetsController);
            controller.window = window;
            impl = controller;
        } else if (sdk >= Build.VERSION_CODES.O) {
            impl = new InsetsControllerImplApi26(window, insetsController);
        } else {
            impl = new InsetsControllerImplBase(window, insetsController);
        }
    }

    public WindowInsetsControllerCompat(WindowInsetsController insetsController) {
        // WindowInsetsController is a platform type added in API 30, so this constructor has no
        // fallback for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            impl =
                    new InsetsControllerImplApi35(insetsController, new KeyboardController(insetsController));
        } else {
            impl =
                    new InsetsControllerImplApi30(insetsController, new KeyboardController(insetsController));
        }
    }

}
