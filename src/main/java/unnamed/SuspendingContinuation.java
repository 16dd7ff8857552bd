/*
 * Holds continuation state for a suspending AsyncLoader.load call. Its fields keep values across a
 * suspension, and invokeSuspend resumes the call by storing the result and calling load again with
 * this object.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class SuspendingContinuation extends ContinuationBase {
    public final AsyncLoader owner;
    public Object result;
    /**
     * invokeSuspend only ORs in the sign bit, so any lower bits stay as they were.
     */
    public int stateBits;
    public AsyncLoader helper;
    public LinkedHashMap cache;
    public LoadTarget target;
    public String key;

    public SuspendingContinuation(AsyncLoader owner, ContinuationHandle completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the call as a resumption.
        this.stateBits |= Integer.MIN_VALUE;
        return AsyncLoader.load(this.owner, null, this);
    }
}
