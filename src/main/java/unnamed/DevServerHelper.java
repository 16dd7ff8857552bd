/*
 * Builds the host:port address of a development server and caches it in a static field that all
 * instances share. getServerHost checks that cache first, then a host saved in default shared
 * preferences under debug_http_host. Only if both are missing does it resolve an address from the
 * settings override or the build fingerprint. Creating an instance clears the cache, so the next
 * lookup resolves again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.veltelor.pasao.R;

import java.util.Locale;

/**
 * Helper class for all things about the debug server running in the developer's machine.
 */
public final class DevServerHelper {

    /**
     * Static, so every instance reads the same value; only getServerHost sets it, and the
     * constructor resets it.
     */
    public static String cachedHost;
    public final Context context;
    public final SharedPreferences prefs;

    public DevServerHelper(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        context.getPackageName();
        // Clears the host resolved by an earlier instance.
        cachedHost = null;
    }

    private String resolveServerHost() {
        DevSupportSettings settings = DevSupportSettings.INSTANCE;
        Context context = this.context;
        int port = context.getResources().getInteger(R.integer.react_native_dev_server_port);
        String host;
        if (settings.getHostOverride().length() > 0) {
            host = settings.getHostOverride();
        } else {
            // Picks the address under which an emulator reaches the host machine.
            String fingerprint = Build.FINGERPRINT;
            if (StringChecks.contains(fingerprint, "vbox", false)) {
                host = "10.0.3.2";
            } else if (!StringChecks.contains(fingerprint, "generic", false) && !StringSearch.startsWith(fingerprint, "google/sdk_gphone", false)) {
                host = "localhost";
            } else {
                host = "10.0.2.2";
            }
        }
        String serverAddress = String.format(Locale.US, "%s:%d", host, port);
        // Only localhost triggers the warning, because a real device needs the machine's port
        // forwarded to reach it.
        if (host.equals("localhost")) {
            LogUtil.warn("u13", "You seem to be running on device. Run '".concat(TagFormatter.format("adb reverse tcp:", port, port, " tcp:")).concat("' to forward the debug server's port to the device."));
        }
        return serverAddress;
    }

    /**
     * Returns the host address of the server running on the developer's machine.
     */
    public final String getServerHost() {
        final String cached = cachedHost;
        if (cached != null) {
            return cached;
        }
        // A non-empty preference value is returned but never cached, so it is read again on every
        // call. An empty string falls through to resolution.
        String hostFromSharedPreferences =
                this.prefs.getString("debug_http_host", null);
        if (hostFromSharedPreferences != null && hostFromSharedPreferences.length() != 0) {
            return hostFromSharedPreferences;
        }

        String host = this.resolveServerHost();
        // Caching here lets later calls skip the fingerprint checks and the localhost warning.
        cachedHost = host;
        return host;
    }
}
