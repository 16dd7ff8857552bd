/*
 * Tracks a timer and a listener for each WorkIdentifier in two maps that share one lock. stopTimer
 * removes both entries for an identifier while holding that lock, so the maps change together.
 */
package unnamed;

import java.util.HashMap;

/** Timer implementation that keeps track of {@link WorkIdentifier} in time. */
public final class WorkTimerManager {

	public static final String TAG = WorkLogger.createTag("WorkTimer");

	public final DelayScheduler scheduler;

	public final HashMap timers = new HashMap();

	public final HashMap listeners = new HashMap();

	public final Object lock = new Object();

	public WorkTimerManager(DelayScheduler scheduler) {
		this.scheduler = scheduler;
	}

	/** Stop the timer for the {@link WorkIdentifier}. */
	public final void stopTimer(final WorkIdentifier workSpec) {
		synchronized (lock) {
			// The listener is removed and the stop logged only when a timer entry existed. For an
			// identifier with no timer, the listener map stays unchanged.
			if (timers.remove(workSpec) != null) {
				WorkLogger.get().debug(TAG, "Stopping timer for " + workSpec);
				listeners.remove(workSpec);
			}
		}
	}
}
