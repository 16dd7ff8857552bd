/*
 * An immutable key that pairs a work spec id with a generation number. Two identifiers are equal
 * only when both fields match, and hashCode combines the same two fields so it stays consistent
 * with equals.
 */
package unnamed;

/** Identifies one generation of a unit of work. */
public final class WorkIdentifier {
    public final String workSpecId;
    public final int generation;

    public WorkIdentifier(String workSpecId, int generation) {
        this.workSpecId = workSpecId;
        this.generation = generation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorkIdentifier
                && ((WorkIdentifier) other).workSpecId.equals(workSpecId)
                && ((WorkIdentifier) other).generation == generation;
    }

    @Override
    public int hashCode() {
        // For example, generation 2 gives 31 times the id's hash plus 2.
        return workSpecId.hashCode() * 31 + generation;
    }

    @Override
    public String toString() {
        return "WorkIdentifier(workSpecId=" + workSpecId + ", generation=" + generation + ")";
    }
}
