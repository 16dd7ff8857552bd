/*
 * Reports whether text contains part, either exactly or, when ignoreCase is set, by comparing the
 * region at each start position without regard to case.
 */
package unnamed;

/** Substring search with optional case folding. */
public final class StringChecks {
    private StringChecks() {
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.contains(part);
        }
        // Tries each start where the rest of text is long enough for part; an empty part matches
        // at start 0, even in empty text.
        for (int start = 0; start + part.length() <= text.length(); start++) {
            if (text.regionMatches(true, start, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }
}
