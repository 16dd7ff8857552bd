package unnamed;

/** Scroll feedback below API 35, where the platform gives none. */
public final class FallbackScrollFeedback implements ScrollFeedback {
}
