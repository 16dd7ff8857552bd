package unnamed;

/** Base of the containers that hold saved state entries. */
public abstract class StateContainer {
}
