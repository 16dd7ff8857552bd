package unnamed;

/** Receives the value a suspended load resumes with. */
public interface ContinuationHandle {
    void resume(Object value);
}
