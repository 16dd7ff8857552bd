package unnamed;

import androidx.core.view.WindowInsetsCompat;

/** Shows and hides system bars and the keyboard; types are WindowInsetsCompat.Type masks. */
public abstract class InsetsControllerImpl {
    static final int STATUS_BARS = WindowInsetsCompat.Type.statusBars();
    static final int NAVIGATION_BARS = WindowInsetsCompat.Type.navigationBars();
    static final int IME = WindowInsetsCompat.Type.ime();

    public abstract void show(int types);

    public abstract void hide(int types);
}
