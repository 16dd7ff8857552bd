package unnamed;

/** What a ResultProducer is given to build its result from. */
public interface ProductionContext {
}
