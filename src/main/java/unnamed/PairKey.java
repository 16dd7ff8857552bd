/*
 * Key identified by a namespace and a name and compared on both fields. getIdentifier joins them
 * with a colon, so "a" and "b" give "a:b".
 */
package unnamed;

/** A key made of a namespace and a name. */
public final class PairKey extends KeyBase {
  public final String namespace;
  public final String name;

  public PairKey(String namespace, String name) {
    super(12);
    this.namespace = namespace;
    this.name = name;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof PairKey)) return false;
    PairKey key = (PairKey) obj;
    if (!ObjectEquality.areEqual(this.namespace, key.namespace)) return false;
    if (!ObjectEquality.areEqual(this.name, key.name)) return false;
    return true;
  }

  @Override
  public final String getIdentifier() {
    return this.namespace + ":" + this.name;
  }

  @Override
  public final int hashCode() {
    // Calls hashCode on both fields, so hashing requires namespace and name to be non-null.
    return this.namespace.hashCode() * 31 + this.name.hashCode();
  }
}
