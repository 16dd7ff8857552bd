/*
 * Holds one log tag, built by WorkLogger.createTag when the class initializes.
 */
package unnamed;

/** Holds the log tag for foreground work. */
public abstract class WorkForegroundConstants {

	public static final String TAG = WorkLogger.createTag("WorkForegroundRunnable");

}
