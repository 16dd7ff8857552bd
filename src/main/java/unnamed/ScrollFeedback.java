package unnamed;

/** Haptic feedback for scrolling, chosen per platform version by ScrollViewHelper. */
public interface ScrollFeedback {
}
