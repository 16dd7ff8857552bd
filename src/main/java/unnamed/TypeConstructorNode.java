package unnamed;

import java.util.Collection;
import java.util.List;

/** The constructor of a type: its classifier, supertypes and type parameters. */
public interface TypeConstructorNode {
    ClassifierNode getDescriptor();

    Collection getSupertypes();

    boolean isDenotable();

    TypeNode getExpandedType();

    List getParameters();
}
