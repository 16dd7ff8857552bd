/*
 * The release channel the app runs on, chosen once in MainApplication.onCreate.
 */
package unnamed

enum class ReleaseChannel { STABLE, NEXT, NIGHTLY }

object ReleaseChannelHolder {
  @Volatile var channel: ReleaseChannel = ReleaseChannel.STABLE
}
