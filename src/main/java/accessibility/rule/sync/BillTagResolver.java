package accessibility.rule.sync;

import java.util.List;
import java.util.Map;

import ledger.BillType;

/** Finds the category (tid) of a recognised bill: the one last chosen for its shop, then for its category text, then a book type of that name. */
public final class BillTagResolver {
    private BillTagResolver() {
    }

    public static Integer resolveTid(Map<String, Integer> categoryIndex, int income, String shop, String category,
            List<BillType> bookTypes) {
        if (shop != null && !shop.isEmpty() && categoryIndex.get(income + "_" + shop) != null) {
            return categoryIndex.get(income + "_" + shop);
        }
        if (category == null || category.isEmpty()) return null;
        Integer tid = categoryIndex.get(income + "_" + category);
        if (tid != null) return tid;
        for (BillType type : bookTypes) {
            if (category.equals(type.name) || category.equals(type.getDisplayName())) return type.tid;
        }
        return null;
    }
}
