/*
 * Loads PinyinDictionary from the application's resources under Robolectric and checks the keys it
 * builds: toPinyin output for names and the natural-order comparator used on those keys.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pickers' sort and search keys, from the bundled dictionary (R.raw.b). */
@RunWith(RobolectricTestRunner.class)
public class PinyinDictionaryTest {
    @Test
    public void namesBecomeLowercasePinyinWithPhraseReadings() {
        PinyinDictionary dictionary = PinyinDictionary.getInstance(RuntimeEnvironment.getApplication().getResources());
        // 重 alone reads zhong; the phrase 重庆 reads chongqing.
        assertEquals("chongqingyinhang", dictionary.toPinyin("重庆银行"));
        // Surrounding spaces are dropped and digits pass through unchanged.
        assertEquals("zhangsan2", dictionary.toPinyin(" 张三2 "));
        // 吕 is spelled with v, and Latin letters are lowercased.
        assertEquals("lvabc", dictionary.toPinyin("吕ABC"));
    }

    @Test
    public void naturalOrderComparesDigitRunsByValue() {
        assertTrue(PinyinDictionary.compareNatural("a9", "a10") < 0);
        // With equal numeric values, the run with more leading zeros sorts after, so the padding
        // breaks the tie.
        assertTrue(PinyinDictionary.compareNatural("a7", "a007") < 0);
        assertEquals(0, PinyinDictionary.compareNatural("zhang", "zhang"));
    }
}
