package unnamed;

import kotlin.jvm.functions.Function2;

/** A context element: a set of one that is found under its own key. */
public interface ContextElement extends ContextSet {
    ContextKey getKey();

    @Override
    default ContextElement get(ContextKey key) {
        return ObjectEquality.areEqual(getKey(), key) ? this : null;
    }

    @Override
    default Object fold(Object initial, Function2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    default ContextSet minusKey(ContextKey key) {
        return ObjectEquality.areEqual(getKey(), key) ? EmptyContextSet.INSTANCE : this;
    }
}
