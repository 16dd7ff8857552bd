package unnamed;

/** A named classifier: a class or a type alias. */
public class ClassifierNode {
    /** A classifier's name. */
    public static final class Name {
        private final String value;

        public Name(String value) {
            this.value = value;
        }

        public String asString() {
            return value;
        }
    }

    private final Name name;

    public ClassifierNode(String name) {
        this.name = new Name(name);
    }

    public Name getName() {
        return name;
    }
}
