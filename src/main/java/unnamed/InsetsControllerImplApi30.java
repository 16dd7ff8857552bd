package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;
import androidx.annotation.RequiresApi;

/** API 30+: the platform WindowInsetsController for the bars, the keyboard controller for the IME. */
@RequiresApi(30)
public class InsetsControllerImplApi30 extends InsetsControllerImpl {
    protected final WindowInsetsController controller;
    protected final KeyboardController keyboard;
    /** The window the controller belongs to, when it was made from one. */
    public Window window;

    public InsetsControllerImplApi30(WindowInsetsController controller, KeyboardController keyboard) {
        this.controller = controller;
        this.keyboard = keyboard;
    }

    @Override
    public void show(int types) {
        if ((types & IME) != 0) {
            keyboard.show();
        }
        if ((types & ~IME) != 0) {
            controller.show(types & ~IME);
        }
    }

    @Override
    public void hide(int types) {
        if ((types & IME) != 0) {
            keyboard.hide();
        }
        if ((types & ~IME) != 0) {
            controller.hide(types & ~IME);
        }
    }
}
