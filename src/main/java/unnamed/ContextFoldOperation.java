package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * The two folds over context elements: mode 0 joins their descriptions with ", ", mode 1 adds each
 * element to the accumulated set, replacing an element with the same key.
 */
public final class ContextFoldOperation implements Function2 {
    public final int mode;

    public ContextFoldOperation(int mode) {
        this.mode = mode;
    }

    @Override
    public Object invoke(Object accumulated, Object value) {
        ContextElement element = (ContextElement) value;
        if (mode == 0) {
            String text = (String) accumulated;
            return text.length() == 0 ? element.toString() : text + ", " + element;
        }
        ContextSet remaining = ((ContextSet) accumulated).minusKey(element.getKey());
        return remaining == EmptyContextSet.INSTANCE ? element : new CombinedContext(element, remaining);
    }
}
