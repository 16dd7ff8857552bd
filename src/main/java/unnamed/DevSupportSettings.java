package unnamed;

/**
 * Developer settings of the React Native dev support. The host override, when not empty, is the
 * development server host used instead of the one guessed from the device.
 */
public final class DevSupportSettings {
    public static final DevSupportSettings INSTANCE = new DevSupportSettings();

    private String hostOverride = "";

    private DevSupportSettings() {
    }

    public String getHostOverride() {
        return hostOverride;
    }

    public void setHostOverride(String hostOverride) {
        this.hostOverride = hostOverride == null ? "" : hostOverride;
    }
}
