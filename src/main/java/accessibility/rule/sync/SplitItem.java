/*
 * Represents one account's share of a bill, carrying a base-currency amount and discount, their
 * pay-currency counterparts and an optional rate linking them. Static helpers validate a bill's
 * splits, expand a valid bill into one BillRecord per split, and compute sums, ratios and
 * remaining balances in BigDecimal rounded to cents with HALF_UP. isValidAllocation must pass
 * before buildAllocations, which throws otherwise.
 */
package accessibility.rule.sync;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import ledger.BillRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SplitItem {
    @SerializedName("cid")
    public int cid;
    @SerializedName("amount")
    public double amount;
    @SerializedName("discount")
    public double discount;
    @SerializedName("payCode")
    public String payCode;
    @SerializedName("exchangerate")
    public Double exchangeRate;
    @SerializedName("payAmount")
    public double payAmount;
    @SerializedName("payDiscount")
    public double payDiscount;

    /**
     * Pay-currency fields start equal to the base ones, matching an absent exchange rate;
     * convertAmounts later rederives the base side.
     */
    public SplitItem(int cid, double amount, double discount) {
        this.cid = cid;
        this.amount = amount;
        this.discount = discount;
        this.payAmount = amount;
        this.payDiscount = discount;
    }

    public static boolean amountsEqual(double total, double nativeTotal) {
        // Both sides round to cents before comparing, so 10.004 equals 10.00 but 10.005 does not;
        // nativeTotal is checked finite first because BigDecimal.valueOf throws on NaN or
        // infinity.
        return Double.isFinite(nativeTotal) && BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).compareTo(
                BigDecimal.valueOf(nativeTotal).setScale(2, RoundingMode.HALF_UP)) == 0;
    }

    public static boolean isValidAllocation(BillRecord bill) {
        // Rejected when there are no payments, income is 3, or sBid is non-empty; each split then
        // needs a positive unseen cid, finite values, positive amounts with discounts from zero up
        // to the amount on both currency sides, and any rate positive.
        if (!bill.hasPayments() || bill.income == 3 || bill.sBid != null && !bill.sBid.isEmpty()) return false;
        var seen = new HashSet<Integer>();
        for (var split : bill.nativePayments) {
            if (split == null || split.cid <= 0 || !seen.add(split.cid) || !Double.isFinite(split.amount)
                    || !Double.isFinite(split.discount) || !Double.isFinite(split.payAmount) || !Double.isFinite(split.payDiscount)
                    || split.payAmount <= 0 || split.payDiscount < 0 || split.payDiscount > split.payAmount
                    || split.exchangeRate != null && (!Double.isFinite(split.exchangeRate) || split.exchangeRate <= 0)
                    || split.amount <= 0 || split.discount < 0 || split.discount > split.amount) return false;
        }
        // Sums must match the bill at cents: splits of 60 (discount 5) and 40 (discount 0) fit a
        // bill of 100 with discount 5, a null bill discount counting as 0.
        return bill.amount != null && Double.isFinite(bill.amount) && amountsEqual(sumAmounts(bill.nativePayments, false), bill.amount)
                && amountsEqual(sumAmounts(bill.nativePayments, true), bill.discount == null ? 0 : bill.discount);
    }

    // each split becomes its own record; members and photos stay on the first one only
    public static List<BillRecord> buildAllocations(BillRecord bill) {
        if (!isValidAllocation(bill)) throw new IllegalArgumentException("Invalid account allocations");
        // Each record is parsed from one JSON snapshot of the bill, giving independent objects so
        // edits to one reach neither the others nor the source.
        var g = new Gson();
        var base = g.toJson(bill);
        var out = new ArrayList<BillRecord>();
        for (int i = 0; i < bill.nativePayments.size(); i++) {
            var split = bill.nativePayments.get(i);
            var b = g.fromJson(base, BillRecord.class);
            b.rid = null;
            b.nativePayments = null;
            b.combine = null;
            b.cid = split.cid;
            b.toCid = null;
            // Stored amount is net of the split's discount: 60 with discount 5 becomes 55.00.
            b.amount = BigDecimal.valueOf(split.amount).subtract(BigDecimal.valueOf(split.discount))
                    .setScale(2, RoundingMode.HALF_UP).doubleValue();
            b.discount = split.discount == 0 ? null : split.discount;
            b.currencyCode = bill.baseCode == null ? bill.currencyCode : bill.baseCode;
            b.currencyAmount = b.amount;
            b.payCode = split.payCode == null ? b.currencyCode : split.payCode;
            b.payAmount = Splitter.roundCents(split.payAmount - split.payDiscount);
            // The record keeps the reciprocal of the split's rate, so 7.0 is stored as about
            // 0.142857.
            b.exchangeRate = split.exchangeRate == null ? null : 1 / split.exchangeRate;
            if (i > 0) {
                b.members = null;
                b.photos = null;
            }
            out.add(b);
        }
        return out;
    }

    public static double sumAmounts(List<SplitItem> payments, boolean netValue) {
        var total = BigDecimal.ZERO;
        // With netValue true the discounts are summed, otherwise the amounts; an empty list gives
        // 0.0.
        for (var split : payments)
            total = total.add(BigDecimal.valueOf(netValue ? split.discount : split.amount));
        return total.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double ratio(double amount, double total) {
        if (!Double.isFinite(amount) || amount <= 0 || !Double.isFinite(total) || total <= 0) return 0;
        // Two-decimal quotient, so 1 of 3 gives 0.33; non-finite or non-positive inputs give 0.
        var value = BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP)
                .doubleValue();
        return Double.isFinite(value) ? value : 0;
    }

    public static double remainingPayable(Double total, List<SplitItem> payments) {
        if (total == null || !Double.isFinite(total) || total <= 0) return 0;
        var remaining = BigDecimal.valueOf(total).subtract(BigDecimal.valueOf(sumAmounts(payments, false)));
        // Floored at zero: a total of 100 with splits summing 120 yields 0, with 60 yields 40.
        return remaining.max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public SplitItem copy() {
        var out = new SplitItem(cid, amount, discount);
        out.payCode = payCode;
        out.payAmount = payAmount;
        out.payDiscount = payDiscount;
        out.exchangeRate = exchangeRate;
        return out;
    }

    public void convertAmounts() {
        // Base amounts are the pay amounts times the rate, a null rate counting as 1: payAmount 10
        // at rate 7.2 gives about 72 after Splitter.roundCents.
        var rate = exchangeRate == null ? 1D : exchangeRate;
        amount = Splitter.roundCents(payAmount * rate);
        discount = Splitter.roundCents(payDiscount * rate);
    }
}
