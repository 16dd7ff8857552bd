/*
 * Folding returns the initial value untouched, lookups find nothing, removing a key changes
 * nothing, and adding another set simply yields that set.
 */
package unnamed;

import java.io.Serializable;
import kotlin.jvm.functions.Function2;

/** The context set with no elements. */
public final class EmptyContextSet implements ContextSet, Serializable {
    /**
     * The single shared instance; ContextSet.plus and ContextFoldOperation compare against it by
     * reference.
     */
    public static final EmptyContextSet INSTANCE = new EmptyContextSet();

    private EmptyContextSet() {
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return initial;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return null;
    }

    @Override
    public ContextSet minusKey(ContextKey key) {
        return this;
    }

    @Override
    public ContextSet plus(ContextSet other) {
        return other;
    }

    @Override
    public String toString() {
        return "EmptyContextSet";
    }
}
