package unnamed;

/** Identifies a kind of context element; a set holds at most one element per key. */
public interface ContextKey {
}
