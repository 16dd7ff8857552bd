package unnamed;

/**
 * Something AsyncLoader loads: load returns the value, or AsyncLoader.SUSPENDED and later resumes
 * the given continuation with it.
 */
public interface LoadTarget {
    String getKey();

    Object load(ContinuationHandle continuation);
}
