package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * An immutable set of context elements indexed by key. A single element is a set of one;
 * CombinedContext chains several.
 */
public interface ContextSet {
    Object fold(Object initial, Function2 operation);

    ContextElement get(ContextKey key);

    ContextSet minusKey(ContextKey key);

    /** Elements of other replace the elements of this set that have the same key. */
    default ContextSet plus(ContextSet other) {
        return other == EmptyContextSet.INSTANCE ? this : (ContextSet) other.fold(this, new ContextFoldOperation(1));
    }
}
