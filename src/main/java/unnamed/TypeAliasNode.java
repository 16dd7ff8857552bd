package unnamed;

import java.util.List;

/** A type alias: a name for its underlying type, with its own type parameters once assigned. */
public class TypeAliasNode extends ClassifierNode {
    private final TypeNode underlyingType;
    public List typeConstructorParameters;

    public TypeAliasNode(String name, TypeNode underlyingType) {
        super(name);
        this.underlyingType = underlyingType;
    }

    public TypeNode getUnderlyingType() {
        return underlyingType;
    }
}
