/*
 * Tests whether a comma-separated string contains a token as one whole entry, after trimming
 * whitespace around each entry, using a case-sensitive comparison.
 */
package app.util;

public final class TokenMatcher {
    public static boolean containsToken(String commaSeparated, String token) {
        if (commaSeparated == null || commaSeparated.isEmpty() || token == null || token.isEmpty()) {
            return false;
        }

        int start = 0;
        // Running i up to and including the length treats the end of the string as a final comma,
        // so the last entry is checked too.
        for (int i = 0; i <= commaSeparated.length(); i++) {
            if (i != commaSeparated.length() && commaSeparated.charAt(i) != ',') {
                continue;
            }

            while (start < i && Character.isWhitespace(commaSeparated.charAt(start))) {
                start++;
            }
            int end = i;
            while (end > start && Character.isWhitespace(commaSeparated.charAt(end - 1))) {
                end--;
            }
            // For example, " a, bc ,d" with token "bc" trims the middle entry to "bc" and matches,
            // while token "b" does not match because the lengths differ.
            if (end - start == token.length()
                    && commaSeparated.regionMatches(start, token, 0, token.length())) {
                return true;
            }
            start = i + 1;
        }
        return false;
    }
}
