/*
 * Presents a type alias as a type constructor. The descriptor is the alias itself, supertypes come
 * from the constructor of the alias's underlying type, and TypeNodes computes the expanded type.
 * The alias's parameter field must be assigned before getParameters is called.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

public final class TypeAliasTypeConstructor implements TypeConstructorNode {
    public final TypeAliasNode typeAlias;

    public TypeAliasTypeConstructor(TypeAliasNode typeAlias){ this.typeAlias = typeAlias; }

    @Override
    public final ClassifierNode getDescriptor(){ return this.typeAlias; }
    @Override
    public final Collection getSupertypes(){ return this.typeAlias.getUnderlyingType().getConstructor().getSupertypes(); }
    @Override
    public final boolean isDenotable(){ return true; }
    @Override
    public final TypeNode getExpandedType(){ return TypeNodes.expandedTypeOf(this.typeAlias); }

    @Override
    public final List getParameters(){
        List parameters = this.typeAlias.typeConstructorParameters;
        if(parameters == null){
            // throwUninitialized reports the unassigned field, and the throw null after it stops
            // this branch from falling through if that call ever returns.
            ObjectEquality.throwUninitialized("typeConstructorParameters");
            throw null;
        }else{
            return parameters;
        }
    }

    @Override
    public final String toString(){
        // An alias whose name string is Foo renders as [typealias Foo].
        return "[typealias " + this.typeAlias.getName().asString() + ']';
    }
}
