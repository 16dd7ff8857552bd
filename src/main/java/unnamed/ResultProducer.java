/*
 * Single-method interface whose produce builds a result from a given ProductionContext.
 */
package unnamed;

/** Interface for outsource result construction **/
public interface ResultProducer {
    Object produce(final ProductionContext key);
}
