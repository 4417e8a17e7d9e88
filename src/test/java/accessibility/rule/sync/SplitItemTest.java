/*
 * Checks SplitItem on its own: how a bill paid from several accounts is split into per-account
 * records, which split sets are refused, and the currency and remaining-amount helpers. From the
 * outputs, the three constructor arguments read as account id, amount and discount.
 */
package accessibility.rule.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ledger.BillRecord;

import org.junit.Test;

public class SplitItemTest {
    /**
     * The splits are wrapped in a mutable list, because nativePayments is assigned an ArrayList.
     */
    private static BillRecord bill(double amount, Double discount, SplitItem... splits) {
        BillRecord bill = new BillRecord();
        bill.amount = amount;
        bill.discount = discount;
        bill.nativePayments = new ArrayList<>(Arrays.asList(splits));
        return bill;
    }

    @Test
    public void allocationsSplitTheBillPerAccountNetOfDiscount() {
        BillRecord bill = bill(100, 5.0, new SplitItem(1, 60, 5), new SplitItem(2, 40, 0));
        bill.baseCode = "CNY";
        bill.members = "{\"calcType\":1,\"total\":95,\"members\":[{\"mid\":1,\"portion\":1},{\"mid\":2,\"portion\":1}]}";
        bill.photos = "a.jpg";
        List<BillRecord> out = SplitItem.buildAllocations(bill);
        assertEquals(2, out.size());
        // The first allocation is its split amount minus its discount, 60 − 5 = 55, and it keeps
        // discount 5.
        assertEquals(55.0, out.get(0).amount, 0);
        assertEquals(5.0, out.get(0).discount, 0);
        assertEquals(40.0, out.get(1).amount, 0);
        // A split with zero discount gives a null discount rather than 0.
        assertNull(out.get(1).discount);
        assertEquals(2, (int) out.get(1).cid);
        // payCode on every allocation comes from the bill's baseCode.
        assertEquals("CNY", out.get(1).payCode);
        assertEquals(bill.members, out.get(0).members);
        // Members and photos stay on the first allocation only, so they are not counted twice.
        assertNull(out.get(1).members);
        assertNull(out.get(1).photos);
    }

    @Test
    public void allocationsThatDoNotMatchTheBillAreInvalid() {
        assertTrue(SplitItem.isValidAllocation(bill(100, null, new SplitItem(1, 60, 0), new SplitItem(2, 40, 0))));
        // Splits that sum to 99.99 instead of 100 are refused.
        assertFalse(SplitItem.isValidAllocation(bill(100, null, new SplitItem(1, 60, 0), new SplitItem(2, 39.99, 0))));
        // The same account used twice is refused even though the sum matches.
        assertFalse(SplitItem.isValidAllocation(bill(100, null, new SplitItem(1, 60, 0), new SplitItem(1, 40, 0))));
        assertFalse(SplitItem.isValidAllocation(bill(100, 50.0, new SplitItem(1, 60, 0), new SplitItem(2, 40, 50))));
        BillRecord synced = bill(100, null, new SplitItem(1, 60, 0), new SplitItem(2, 40, 0));
        synced.sBid = "remote";
        // A bill with an sBid set is refused even when its splits are valid.
        assertFalse(SplitItem.isValidAllocation(synced));
    }

    @Test
    public void paymentMathsInAnotherCurrencyAndWhatIsLeftToPay() {
        SplitItem usd = new SplitItem(3, 0, 0);
        usd.payAmount = 10;
        usd.payDiscount = 1;
        usd.exchangeRate = 7.1;
        // Each pay field is multiplied by the rate: 10 × 7.1 = 71 and 1 × 7.1 = 7.1.
        usd.convertAmounts();
        assertEquals(71.0, usd.amount, 0);
        assertEquals(7.1, usd.discount, 0);
        // ratio rounds to two places, so 1/3 gives 0.33.
        assertEquals(0.33, SplitItem.ratio(1, 3), 0);
        assertEquals(29.0, SplitItem.remainingPayable(100.0, Arrays.asList(usd)), 0);
        // 50 − 71 is negative, so the result is clamped to 0. Above, 100 − 71 gives 29 and the
        // discount is not subtracted.
        assertEquals(0.0, SplitItem.remainingPayable(50.0, Arrays.asList(usd)), 0);
    }
}
