package unnamed;

/** Runs the work timers' callbacks after their delay. */
public interface DelayScheduler {
}
