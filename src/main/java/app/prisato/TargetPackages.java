package app.prisato;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TargetPackages {
    public static final int MAX_TARGET_PACKAGES = 8;

    /**
     * Order of first appearance is kept, and targets are trimmed before the duplicate check.
     * Non-strings and blank strings are skipped.
     */
    public static Set<String> normalizeTargetPackages(List<?> rawTargets) {
        Set<String> normalized = new LinkedHashSet<>();
        // A null list is rejected the same way as a list with no usable entries.
        if (rawTargets == null) {
            throw new IllegalArgumentException("targetPackages must not be empty");
        }
        for (Object rawTarget : rawTargets) {
            if (!(rawTarget instanceof String)) {
                continue;
            }
            String target = ((String) rawTarget).trim();
            if (target.isEmpty()) {
                continue;
            }
            normalized.add(target);
            // Only distinct names count toward the limit, so the error comes at the ninth distinct
            // package.
            if (normalized.size() > MAX_TARGET_PACKAGES) {
                throw new IllegalArgumentException("At most 8 target packages are allowed");
            }
        }
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("targetPackages must not be empty");
        }
        return Collections.unmodifiableSet(normalized);
    }
}
