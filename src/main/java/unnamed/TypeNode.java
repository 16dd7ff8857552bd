package unnamed;

/** A type, known by its constructor. */
public final class TypeNode {
    private final TypeConstructorNode constructor;

    public TypeNode(TypeConstructorNode constructor) {
        this.constructor = constructor;
    }

    public TypeConstructorNode getConstructor() {
        return constructor;
    }
}
