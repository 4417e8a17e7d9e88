package accessibility.rule.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ledger.BillBook;
import ledger.BillType;

/** Picks the bill types (categories) that belong to a book: a synced book's own types, else the local ones. */
public final class CategoryFilters {
    private CategoryFilters() {
    }

    public static List<BillType> typesForBook(List<BillType> all, BillBook book) {
        if (all == null) return Collections.emptyList();
        String bookSid = emptyToNull(book == null ? null : book.sBid);
        List<BillType> types = new ArrayList<>();
        for (BillType type : all) {
            if (type != null && (type.del == null || type.del == 0) && Objects.equals(emptyToNull(type.sBid), bookSid)) {
                types.add(type);
            }
        }
        return types;
    }

    /** Display names of the book's types, each once, for the category request. */
    public static List<String> categoryOptionsForBook(List<BillType> all, BillBook book) {
        Set<String> names = new LinkedHashSet<>();
        for (BillType type : typesForBook(all, book)) {
            String name = type.getDisplayName();
            if (name != null && !name.trim().isEmpty()) names.add(name.trim());
        }
        return new ArrayList<>(names);
    }

    public static List<String> normalizeIds(List<String> ids) {
        if (ids == null) return Collections.emptyList();
        Set<String> kept = new LinkedHashSet<>();
        for (String id : ids) {
            if (id != null && !id.trim().isEmpty()) kept.add(id.trim());
        }
        return new ArrayList<>(kept);
    }

    static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
