package unnamed;

import java.util.LinkedHashMap;

/**
 * Loads targets once and caches each value under the target's key. A load that suspends returns
 * SUSPENDED; when its SuspendingContinuation resumes, the value is cached and handed to the
 * caller's completion.
 */
public class AsyncLoader {
    public static final Object SUSPENDED = new Object();

    public final LinkedHashMap cache = new LinkedHashMap();

    public static Object load(AsyncLoader owner, LoadTarget target, ContinuationHandle completion) {
        if (completion instanceof SuspendingContinuation
                && (((SuspendingContinuation) completion).stateBits & Integer.MIN_VALUE) != 0) {
            SuspendingContinuation state = (SuspendingContinuation) completion;
            state.stateBits &= Integer.MAX_VALUE;
            state.cache.put(state.key, state.result);
            if (state.completion != null) {
                state.completion.resume(state.result);
            }
            return state.result;
        }
        String key = target.getKey();
        if (owner.cache.containsKey(key)) {
            return owner.cache.get(key);
        }
        SuspendingContinuation state = new SuspendingContinuation(owner, completion);
        state.helper = owner;
        state.cache = owner.cache;
        state.target = target;
        state.key = key;
        Object value = target.load(state);
        if (value != SUSPENDED) {
            owner.cache.put(key, value);
        }
        return value;
    }
}
