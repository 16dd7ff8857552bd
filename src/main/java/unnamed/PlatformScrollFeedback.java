package unnamed;

import android.view.ScrollFeedbackProvider;
import androidx.annotation.RequiresApi;
import androidx.core.widget.NestedScrollView;

/** Scroll feedback from the platform's provider for the scroll view (API 35+). */
@RequiresApi(35)
public final class PlatformScrollFeedback implements ScrollFeedback {
    public final ScrollFeedbackProvider provider;

    public PlatformScrollFeedback(NestedScrollView view) {
        this.provider = ScrollFeedbackProvider.createProvider(view);
    }
}
