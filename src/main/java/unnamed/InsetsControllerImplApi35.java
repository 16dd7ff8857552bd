/*
 * Adds no behaviour of its own: both the bars and the keyboard are handled exactly as in
 * InsetsControllerImplApi30.
 */
package unnamed;

import android.view.WindowInsetsController;
import androidx.annotation.RequiresApi;

/** API 35+: as API 30. */
@RequiresApi(35)
public class InsetsControllerImplApi35 extends InsetsControllerImplApi30 {
    public InsetsControllerImplApi35(WindowInsetsController controller, KeyboardController keyboard) {
        super(controller, keyboard);
    }
}
