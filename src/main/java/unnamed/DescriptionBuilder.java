/*
 * Collects name=value pairs in the order add is called and wraps them in the owner's simple class
 * name; add returns the builder so calls chain.
 */
package unnamed;

/** Builds "Name{key=value, key=value}" descriptions for toString. */
public final class DescriptionBuilder {
    private final StringBuilder fields;
    private final Object owner;

    public DescriptionBuilder(int capacity, Object owner) {
        this.fields = new StringBuilder(capacity);
        this.owner = owner;
    }

    public DescriptionBuilder add(Object value, String name) {
        if (fields.length() > 0) {
            fields.append(", ");
        }
        fields.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        // With no fields added this gives, say, Foo{}.
        return owner.getClass().getSimpleName() + '{' + fields + '}';
    }
}
