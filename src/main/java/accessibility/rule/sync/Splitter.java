package accessibility.rule.sync;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import com.google.gson.annotations.SerializedName;
import app.util.ListStreams;

public final class Splitter {

    // ── Calc-type constants ──────────────────────────────────────────────────

    public static final int MODE_PERCENT = 1;
    public static final int MODE_AMOUNT  = 2;
    public static final int MODE_PARTS   = 3;

    public static final Gson GSON = new Gson();

    // ── Persisted state ──────────────────────────────────────────────────────

    @SerializedName("calcType")
    public int calcType = MODE_PERCENT;

    @SerializedName("total")
    public double total;

    @SerializedName("members")
    public List<Member> members = new ArrayList<>();

    // ── Transient state ──────────────────────────────────────────────────────

    public transient boolean zeroTotal;

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static double roundCents(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal form, so 1.005 rounds
        // half-up to 1.01 instead of 1.00.
        return BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Distributes {@code totalCents} across {@code recipients} proportionally,
     * using the largest-remainder method so the result always sums exactly.
     *
     * <p>The {@code weight} function returns the relative weight for each member
     * (e.g. the stored portion, or 1.0 for an equal split). If all weights are
     * zero the distribution is also zero for each member.
     *
     * @param recipients  members to distribute across
     * @param totalCents  total amount in cents to distribute
     * @param weight      weight function providing each member's relative share
     * @return shares in cents, parallel to {@code recipients}
     */
    public static long[] apportion(List<Member> recipients, long totalCents, ToDoubleFunction<Member> weight) {
        var n      = recipients.size();
        var shares = new long[n];
        var sum    = ListStreams.stream(recipients).mapToDouble(weight).sum();
        // Also covers an empty list: with no weights the sum is 0, so the modulo below never runs
        // with n of zero.
        if (sum <= 0) {
            return shares;
        }
        // Largest-remainder method: floor each proportional share, then hand back
        // the leftover cents (totalCents - assigned) one at a time to the members
        // whose floored shares lost the most.
        var remainders  = new double[n];
        var byRemainder = new ArrayList<Integer>(n);
        var leftover    = totalCents;
        for (var i = 0; i < n; i++) {
            var raw = totalCents * weight.applyAsDouble(recipients.get(i)) / sum;
            var floored = (long) Math.floor(raw);
            shares[i] = floored;
            remainders[i] = raw - floored;
            leftover -= floored;
            byRemainder.add(i);
        }
        // The list sort is stable, so members with equal remainders keep their list order. For
        // example, 100 cents split three equal ways gives 34, 33, 33, with the first member
        // getting the extra cent.
        byRemainder.sort((a, b) -> Double.compare(remainders[b], remainders[a]));
        // Leftover is always less than n when weights are non-negative, so each of the top
        // remainders gets at most one extra cent; the modulo only keeps the index in range.
        for (var extra = 0L; extra < leftover; extra++) {
            shares[byRemainder.get((int) (extra % n))]++;
        }
        return shares;
    }

    // ── Restore / create ─────────────────────────────────────────────────────

    /**
     * Deserialise from a JSON string. Returns {@code null} if {@code json} is {@code null},
     * not a JSON object (i.e. a legacy single-member string), or fails validation.
     */
    public static Splitter fromJson(String json) {
        if (json == null || !json.trim().startsWith("{")) {
            return null;
        }
        try {
            var result = GSON.fromJson(json, Splitter.class);
            // A single member is written by toJson as a bare id, so an object with fewer than two
            // members is rejected here.
            if (result == null || result.members == null || result.members.size() < 2) {
                return null;
            }
            if (result.calcType < MODE_PERCENT || result.calcType > MODE_PARTS) {
                return null;
            }
            if (!Double.isFinite(result.total)) {
                return null;
            }
            Set<Integer> seenIds = new HashSet<>();
            for (var m : result.members) {
                // Ids must be positive and unique; Set.add returns false on a repeated id.
                if (m == null || m.memberId <= 0 || !seenIds.add(m.memberId)
                        || !Double.isFinite(m.amount) || !Double.isFinite(m.portion)) {
                    return null;
                }
            }
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Restores state from a stored split value and seeds the {@code total}
     * from {@code grandTotal}. Handles three cases:
     *
     * <ol>
     *   <li>JSON object string → restore full splitter state</li>
     *   <li>Numeric string (legacy single-member) → start with that single member</li>
     *   <li>anything else → blank slate: percent mode, total = grandTotal</li>
     * </ol>
     *
     * @param splitJson  stored split: a JSON object or a single member id
     * @param grandTotal invoice grand total to use as the initial {@code total}
     */
    public static Splitter restoreOrCreate(String splitJson, double grandTotal) {
        var r = fromJson(splitJson);
        if (r == null) {
            r = new Splitter();
            r.total = roundCents(grandTotal);
            if (splitJson != null) {
                try {
                    // A legacy value holds one member id. Non-positive or non-numeric text leaves
                    // a splitter with no members.
                    var payeeId = Integer.parseInt(splitJson.trim());
                    if (payeeId > 0) r.addMember(payeeId);
                } catch (NumberFormatException ignored) {
                }
            }
        } else {
            // Rescale amount-mode members proportionally to their stored amounts
            // when the total has changed.
            if (r.calcType == MODE_AMOUNT && grandTotal != 0.0 && r.total != 0.0 && r.total != roundCents(grandTotal)) {
                r.assignAmounts(r.members, Math.round(100.0 * grandTotal), m -> m.amount);
            }
            r.total = roundCents(grandTotal);
            // Outside percent mode, lock all members to protect their stored values
            // while recalculate() runs, then unlock them again.
            for (var member : r.members) {
                // Locking makes recalculate keep stored amounts in amount mode and stored portions
                // in parts mode. In percent mode nothing is locked, so amounts are re-derived from
                // portions.
                member.locked = (r.calcType != MODE_PERCENT);
            }
            // Must be set before recalculate, which reads it in amount mode.
            r.zeroTotal = (grandTotal == 0.0);
            r.recalculate();
            for (var member : r.members) {
                member.locked = false;
            }
        }
        r.zeroTotal = (grandTotal == 0.0);
        return r;
    }

    // ── Reactive state mutators ──────────────────────────────────────────────

    /**
     * Sets the split total and proportionally rescales existing member amounts so they
     * sum to the new total.
     */
    public void setTotal(double newTotal) {
        newTotal = roundCents(newTotal);
        // Compared after rounding, so totals equal to the cent cause no rescale.
        if (total == newTotal) {
            return;
        }
        var totalStored = 0.0;
        for (var m : members) totalStored += (calcType == MODE_AMOUNT ? m.amount : m.portion);
        var factor = (calcType == MODE_PERCENT && totalStored > 0) ? newTotal / totalStored : 0.0;
        for (var m : members) {
            var stored = calcType == MODE_AMOUNT ? m.amount : m.portion;
            m.amount = roundCents(totalStored > 0
                    ? (calcType == MODE_PERCENT ? stored * factor : stored * newTotal / totalStored)
                    : newTotal / members.size());
        }
        total = newTotal;
        // Absorbs cent rounding from the rescale. For example, 10.00 over three equal amounts
        // gives 3.33 each, and the missing 0.01 lands on the last member as 3.34.
        distributeRemainder(members);
    }

    /** Adds a member with a portion of 1. No-op if {@code payeeId} is invalid or already present. */
    public void addMember(int payeeId) {
        if (payeeId <= 0 || findMember(payeeId) != null) return;
        var m = new Member();
        m.memberId = payeeId;
        m.portion  = 1.0;
        members.add(m);
        recalculate();
    }

    /** Removes a member and redistributes the remaining total. */
    public void removeMember(int payeeId) {
        members.removeIf(m -> m.memberId == payeeId);
        recalculate();
    }

    /**
     * Called when the user edits a value in the panel.
     * Marks the member locked and delegates all rebalancing to {@link #recalculate()}.
     */
    public void setMemberValue(Member member, double value) {
        member.locked = true;
        if (calcType == MODE_AMOUNT) {
            member.amount = roundCents(value);
        } else {
            // In parts mode the entered value is a percentage stored as a fraction, so 25 becomes
            // a portion of 0.25.
            member.portion = (calcType == MODE_PARTS ? value / 100 : value);
        }
        recalculate();
    }

    /**
     * Rebalances member amounts and portions for the current calc type;
     * locked members keep their values.
     */
    public final void recalculate() {
        var totalCents = Math.round(total * 100);
        switch (calcType) {
            case MODE_PERCENT -> assignAmounts(members, totalCents, m -> m.portion);
            case MODE_AMOUNT -> {
                var free = new ArrayList<Member>();
                for (var m : members) {
                    if (!m.locked) {
                        free.add(m);
                    }
                }
                if (zeroTotal) {
                    // Zero total: recompute total from current member amounts.
                    total = roundCents(ListStreams.stream(members).mapToDouble(m -> m.amount).sum());
                } else {
                    // Locked amounts preserved; unlocked ones share remaining cents equally.
                    for (var m : members) {
                        if (m.locked) totalCents -= Math.round(m.amount * 100);
                    }
                    // If locked amounts exceed the total, free members get zero rather than
                    // negative shares.
                    assignAmounts(free, Math.max(0, totalCents), m -> 1);
                }
            }
            default -> {
                // Clamp to 0 when the locked portions exceed the whole.
                var freeCents = Math.max(0L,
                        Math.round((1.0 - ListStreams.stream(members).filter(m -> m.locked).mapToDouble(m -> m.portion).sum()) * 10000));
                var free = new ArrayList<Member>();
                for (var m : members) {
                    if (!m.locked) {
                        free.add(m);
                    }
                }
                var shares = apportion(free, freeCents, m -> 1);
                for (var i = 0; i < free.size(); i++) {
                    free.get(i).portion = shares[i] / 10000.0;
                }
                // Uses the same 1e-6 tolerance as isValid.
                if (portionsSumToOne()) {
                    assignAmounts(members, totalCents, m -> m.portion);
                } else {
                    // Portions don't sum to one; derive each amount directly from total.
                    for (var m : members) m.amount = roundCents(total * m.portion);
                }
            }
        }
    }

    /**
     * Assigns each member a share of {@code totalCents} proportional to {@code weight},
     * rounding to the cent with rounding-error corrections so the cent-rounded amounts
     * sum exactly to {@code totalCents}.
     *
     * <p>Works on already cent-aligned values: {@code amount = cents / 100.0} is already
     * rounded, so no additional {@link #roundCents} call is needed.
     */
    public final void assignAmounts(List<Member> recipients, long totalCents, ToDoubleFunction<Member> weight) {
        var shares = apportion(recipients, totalCents, weight);
        for (var i = 0; i < recipients.size(); i++) {
            recipients.get(i).amount = shares[i] / 100.0;
        }
    }

    /**
     * Pushes the unallocated remainder of the total onto the recipients, starting
     * from the last one, without taking any member's amount below zero.
     */
    public final void distributeRemainder(List<Member> recipients) {
        var remaining = remainingTotal();
        for (var i = recipients.size() - 1; i >= 0 && remaining != 0.0; i--) {
            var m = recipients.get(i);
            // A negative remainder takes at most the member's own amount, and nothing from a
            // negative amount. A positive remainder goes entirely to the last recipient.
            var delta = Math.max(-Math.max(0.0, m.amount), remaining);
            m.amount = roundCents(m.amount + delta);
            remaining = roundCents(remaining - delta);
        }
    }

    /**
     * Changes the amount mode. Resets all amounts and portions to defaults.
     * The total is reset to 0 when {@code zeroTotal} is active; no-op if the mode is unchanged.
     */
    public void setCalcType(int newCalcType) {
        if (calcType == newCalcType) {
            return;
        }
        calcType = newCalcType;
        // With zeroTotal the total is later rebuilt from member amounts in amount mode.
        if (zeroTotal) {
            total = 0;
        }
        for (var m : members) {
            m.locked  = false;
            m.amount  = 0;
            // Equal portions with nothing locked make recalculate split evenly in every mode.
            m.portion = 1.0;
        }
        recalculate();
    }

    /** Returns {@code true} when all members are valid and the split is fully balanced. */
    public boolean isValid() {
        if (members.isEmpty() || remainingTotal() != 0.0) {
            return false;
        }
        var percentSum = 0.0;
        for (var m : members) {
            // In percent mode each portion is a relative weight and must be at least 1.
            if (m.amount < 0 || m.portion < 0 || (calcType == MODE_PERCENT && m.portion < 1.0)) {
                return false;
            }
            percentSum += m.portion;
        }
        // Parts-mode portions must add up to one within 1e-6.
        return calcType != MODE_PARTS || Math.abs(percentSum - 1.0) < 1e-6;
    }

    // ── Serialisation ────────────────────────────────────────────────────────

    public String toJson() {
        // Empty serialises to null, and a single member to its bare id, which restoreOrCreate
        // parses back.
        return members.isEmpty() ? null
                : members.size() == 1 ? Integer.toString(members.get(0).memberId)
                : GSON.toJson(this);
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    public Member findMember(int memberId) {
        for (var m : members) {
            if (m.memberId == memberId) {
                return m;
            }
        }
        return null;
    }

    public boolean portionsSumToOne() {
        return Math.abs(ListStreams.stream(members).mapToDouble(m -> m.portion).sum() - 1.0) < 1e-6;
    }

    /** Returns the portion of the total not yet allocated across members. */
    public double remainingTotal() {
        var remaining = total;
        for (var m : members) remaining -= m.amount;
        return roundCents(remaining);
    }

    // ── Inner type ───────────────────────────────────────────────────────────

    public static final class Member {

        @SerializedName("mid")
        public int memberId;

        @SerializedName("amount")
        public double amount;

        @SerializedName("portion")
        public double portion;

        /**
         * Not serialised; restoreOrCreate always clears it after restoring.
         */
        private transient boolean locked;
    }
}
