package unnamed;

/** A continuation step: resuming it runs invokeSuspend with the value. */
public abstract class ContinuationBase implements ContinuationHandle {
    public final ContinuationHandle completion;

    protected ContinuationBase(ContinuationHandle completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resume(Object value) {
        invokeSuspend(value);
    }
}
