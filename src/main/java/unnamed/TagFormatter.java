package unnamed;

/** Joins a command around two numbers: format("adb reverse tcp:", 8081, 8081, " tcp:") gives "adb reverse tcp:8081 tcp:8081". */
public final class TagFormatter {
    private TagFormatter() {
    }

    public static String format(String prefix, int first, int second, String separator) {
        return prefix + first + separator + second;
    }
}
