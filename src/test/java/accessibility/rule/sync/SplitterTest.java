/*
 * Exercises Splitter, which divides a total among members by percent, by fixed amount or by share,
 * restores itself from stored JSON and rescales to a new total. Each test builds a splitter with
 * restoreOrCreate, changes the mode, the total or a member value, then checks the members' amounts
 * in list order and isValid.
 */
package accessibility.rule.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplitterTest {
    /**
     * Reads each member's amount in list order, so Arrays.toString gives one string to compare.
     */
    private static double[] amounts(Splitter s) {
        return s.members.stream().mapToDouble(m -> m.amount).toArray();
    }

    @Test
    public void percentSplitFromFlutterJsonHandsOutEveryCent() {
        // Three equal portions of the passed total of 100 replace the stored 90. Each 100/3 rounds
        // to 33.33, and the 0.01 left over goes to the first member, so the whole total is handed
        // out.
        Splitter s = Splitter.restoreOrCreate(
                "{\"calcType\":1,\"total\":90,\"members\":[{\"mid\":1,\"portion\":1},{\"mid\":2,\"portion\":1},{\"mid\":3,\"portion\":1}]}",
                100);
        assertEquals(100.0, s.total, 0);
        assertEquals("[33.34, 33.33, 33.33]", java.util.Arrays.toString(amounts(s)));
        assertTrue(s.isValid());
        Splitter back = Splitter.fromJson(s.toJson());
        assertEquals(3, back.members.get(2).memberId);
        assertEquals(33.33, back.members.get(2).amount, 0);
    }

    @Test
    public void percentSplitFollowsANewNetAmountInProportion() {
        Splitter s = Splitter.restoreOrCreate(
                "{\"calcType\":1,\"total\":100,\"members\":[{\"mid\":1,\"portion\":25},{\"mid\":2,\"portion\":75}]}",
                100);
        // 25 and 75 parts of 7.77 give 1.9425 and 5.8275, which round to 1.94 and 5.83 and still
        // sum to 7.77.
        s.setTotal(7.77);
        assertEquals("[1.94, 5.83]", java.util.Arrays.toString(amounts(s)));
    }

    @Test
    public void amountModeKeepsTypedAmountsAndRescalesOnANewTotal() {
        Splitter s = Splitter.restoreOrCreate("1", 50);
        s.addMember(2);
        s.addMember(3);
        s.setCalcType(Splitter.MODE_AMOUNT);
        // Member 1 keeps the typed 20 and the other two share the 30 left of 50; restoring at 100
        // doubles every amount.
        s.setMemberValue(s.findMember(1), 20);
        assertEquals("[20.0, 15.0, 15.0]", java.util.Arrays.toString(amounts(s)));
        assertTrue(s.isValid());

        Splitter rescaled = Splitter.restoreOrCreate(s.toJson(), 100);
        assertEquals("[40.0, 30.0, 30.0]", java.util.Arrays.toString(amounts(rescaled)));
        assertTrue(rescaled.isValid());
    }

    @Test
    public void shareModeSplitsWhatIsLeftOfTheWhole() {
        Splitter s = Splitter.restoreOrCreate("1", 10);
        s.addMember(2);
        s.addMember(3);
        s.setCalcType(Splitter.MODE_PARTS);
        assertEquals(10.0, s.members.stream().mapToDouble(m -> m.amount).sum(), 1e-9);
        // The value 50 gives member 1 half of 10, and the other two split the rest, each with
        // portion 0.25, which is 2.5.
        s.setMemberValue(s.findMember(1), 50);
        assertEquals(0.25, s.findMember(2).portion, 1e-9);
        assertEquals("[5.0, 2.5, 2.5]", java.util.Arrays.toString(amounts(s)));
        assertTrue(s.isValid());
    }

    @Test
    public void storedSplitsThatCannotBeTrustedAreRefused() {
        // Duplicate member ids, a single member, an unknown calcType and malformed JSON each make
        // fromJson return null.
        assertNull(Splitter.fromJson("{\"calcType\":1,\"total\":9,\"members\":[{\"mid\":1},{\"mid\":1}]}"));
        assertNull(Splitter.fromJson("{\"calcType\":1,\"total\":9,\"members\":[{\"mid\":1}]}"));
        assertNull(Splitter.fromJson("{\"calcType\":7,\"total\":9,\"members\":[{\"mid\":1},{\"mid\":2}]}"));
        assertNull(Splitter.fromJson("{broken"));
        // a legacy bare member id stays one member and serialises back to the bare id
        Splitter legacy = Splitter.restoreOrCreate("7", 12.5);
        assertEquals("7", legacy.toJson());
        assertEquals(12.5, legacy.members.get(0).amount, 0);
        // an amount split that does not add up is not valid
        Splitter s = Splitter.restoreOrCreate("1", 10);
        s.addMember(2);
        // Writing the field directly skips any recalculation, so the amounts no longer add up to
        // 10.
        s.members.get(0).amount = 9;
        assertFalse(s.isValid());
    }
}
