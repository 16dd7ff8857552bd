package unnamed;

/** A key of a given kind; getIdentifier names it uniquely within that kind. */
public abstract class KeyBase {
    public final int kind;

    protected KeyBase(int kind) {
        this.kind = kind;
    }

    public abstract String getIdentifier();

    @Override
    public String toString() {
        return getIdentifier();
    }
}
