/*
 * Converts Chinese text to lowercase pinyin using a dictionary bundled as gzipped UTF-8 text, and
 * offers a natural string order in which digit runs compare by value. The constructor reads
 * key=value lines into three maps chosen by section headers, and getInstance builds one shared
 * instance on first use. toPinyin first substitutes characters through charDict. It then turns
 * ideographs into syllables, preferring phraseDict entries over single-character readings from
 * charToPinyin.
 */
package app.ui2;

import android.content.res.Resources;

import com.garmevan.mutongji.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class PinyinDictionary {
    public static PinyinDictionary instance;
    public final Map<String, String> charToPinyin = new HashMap<>();
    public final Map<String, String> charDict = new HashMap<>();
    public final Map<String, String> phraseDict = new HashMap<>();
    public int maxPhraseLength;

    public PinyinDictionary(InputStream gzippedDictionary) throws IOException {
        // Lines before any section header fill charToPinyin, and each header redirects every later
        // line to its own map. Keys end at the first '=', so values may hold more '=' signs. Lines
        // starting with '#' are skipped, and a repeated key keeps its last value.
        Map<String, String> current = charToPinyin;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(gzippedDictionary), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals("[chineseDict]")) {
                    current = charDict;
                } else if (line.equals("[multiPinyinDict]")) {
                    current = phraseDict;
                } else if (!line.startsWith("#") && line.contains("=")) {
                    int split = line.indexOf('=');
                    current.put(line.substring(0, split), line.substring(split + 1));
                    if (current == phraseDict) {
                        // The key length in UTF-16 units, which bounds how far toPinyin looks
                        // ahead for a phrase.
                        maxPhraseLength = Math.max(maxPhraseLength, split);
                    }
                }
            }
        }
    }

    public static synchronized PinyinDictionary getInstance(Resources resources) {
        // Synchronized so only one thread builds the instance. If reading fails, instance stays
        // null and the next call tries again.
        if (instance == null) {
            try {
                instance = new PinyinDictionary(resources.openRawResource(R.raw.b));
            } catch (IOException exception) {
                throw new IllegalStateException("Unreadable bundled pinyin dictionary", exception);
            }
        }
        return instance;
    }

    public String toPinyin(String input) {
        StringBuilder flattened = new StringBuilder();
        for (char character : input.trim().toCharArray()) {
            String value = String.valueOf(character);
            flattened.append(charDict.getOrDefault(value, value));
        }

        StringBuilder output = new StringBuilder();
        for (int index = 0; index < flattened.length(); ) {
            char character = flattened.charAt(index);
            // Only the basic CJK Unified Ideographs block and the ideographic zero are converted.
            // Anything else, including spaces and Latin letters, is copied as is.
            if ((character >= '\u4E00' && character <= '\u9FA5') || character == '\u3007') {
                String syllable = null;
                int consumed = 1;
                // Tries phrases from two characters upward and stops at the first hit, so the
                // shortest matching phrase wins. With entries for both AB and ABC, input ABC takes
                // AB and then converts C alone.
                for (int end = index + 2; end <=
                        Math.min(index + maxPhraseLength, flattened.length()); end++) {
                    syllable = phraseDict.get(flattened.substring(index, end));
                    if (syllable != null) {
                        consumed = end - index;
                        break;
                    }
                }
                if (syllable == null) {
                    // An ideograph with no reading becomes #.
                    syllable = charToPinyin.getOrDefault(String.valueOf(character), "#");
                }
                output.append(syllable);
                index += consumed;
            } else {
                output.append(character);
                index++;
            }
        }
        return output.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Walks both strings in step. Equal non-digits advance together, and a differing non-digit
     * decides by char value. Digit runs compare by length without leading zeros, then digit by
     * digit, then by full run length, so "a9" sorts before "a10" and "7" before "007". No number
     * is parsed, so runs of any length cannot overflow. When one string runs out, the one with
     * fewer characters left sorts first.
     */
    public static int compareNatural(String left, String right) {
        int l = 0;
        int r = 0;
        while (l < left.length() && r < right.length()) {
            char leftCharacter = left.charAt(l);
            char rightCharacter = right.charAt(r);
            if (isDigit(leftCharacter) && isDigit(rightCharacter)) {
                int leftEnd = l + 1;
                int rightEnd = r + 1;
                while (leftEnd < left.length() && isDigit(left.charAt(leftEnd))) {
                    leftEnd++;
                }
                while (rightEnd < right.length() && isDigit(right.charAt(rightEnd))) {
                    rightEnd++;
                }

                int leftNonZero = l;
                // Stops one short of the run end, so an all-zero run such as 000 keeps a single 0.
                while (leftNonZero + 1 < leftEnd && left.charAt(leftNonZero) == '0') {
                    leftNonZero++;
                }
                int rightNonZero = r;
                while (rightNonZero + 1 < rightEnd && right.charAt(rightNonZero) == '0') {
                    rightNonZero++;
                }

                int difference = Integer.compare(leftEnd - leftNonZero, rightEnd - rightNonZero);
                if (difference == 0) {
                    difference = left.substring(leftNonZero, leftEnd)
                            .compareTo(right.substring(rightNonZero, rightEnd));
                }
                if (difference == 0) {
                    difference = Integer.compare(leftEnd - l, rightEnd - r);
                }
                if (difference != 0) {
                    return difference;
                }
                l = leftEnd;
                r = rightEnd;
            } else if (leftCharacter != rightCharacter) {
                return leftCharacter - rightCharacter;
            } else {
                l++;
                r++;
            }
        }
        return Integer.compare(left.length() - l, right.length() - r);
    }

    public static boolean isDigit(char character) {
        return character >= '0' && character <= '9';
    }
}
