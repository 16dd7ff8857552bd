package unnamed;

/** Type helpers. */
public final class TypeNodes {
    private TypeNodes() {
    }

    /** Follows aliases of aliases down to the first type that is not an alias. */
    public static TypeNode expandedTypeOf(TypeAliasNode alias) {
        TypeNode type = alias.getUnderlyingType();
        while (type.getConstructor().getDescriptor() instanceof TypeAliasNode) {
            type = ((TypeAliasNode) type.getConstructor().getDescriptor()).getUnderlyingType();
        }
        return type;
    }
}
