package app.prisato;

/**
 * Ranks candidate screen readings for the best-candidate choice.
 */
public final class CandidateRules {

    public static boolean negate(boolean value) {
        return !value;
    }

    public static boolean isBetterCandidate(int currentCount, int currentTexts,
                                            String currentEvidence, int candidateCount,
                                            int candidateTexts, String candidateEvidence) {
        // A candidate with no nodes never wins; otherwise an empty current always loses.
        if (candidateCount <= 0) {
            return false;
        }
        if (currentCount <= 0) {
            return true;
        }
        // Text count outranks node count; "complete" evidence only breaks a full tie.
        if (candidateTexts != currentTexts) {
            return candidateTexts > currentTexts;
        }
        if (candidateCount != currentCount) {
            return candidateCount > currentCount;
        }
        return "complete".equals(candidateEvidence) && !"complete".equals(currentEvidence);
    }

    public static boolean isImmediateFallback(boolean hasNativeTree, String evidence,
                                              int fallbackTextCount) {
        return !hasNativeTree
                && "immediate_evidence_fallback".equals(evidence)
                && fallbackTextCount == 0;
    }

}
