package app.prisato;

public final class CaptureSession {
    public static final String REASON_MANUAL = "manual";
    public static final String REASON_TIMEOUT = "timeout";
    public static final String REASON_MAX_SNAPSHOTS = "max_snapshots";
    public static final String REASON_SERVICE_DISCONNECTED = "service_disconnected";
    public static final String REASON_REPLACED_BY_NEW_SESSION = "replaced_by_new_session";
    public static final String REASON_CAPTURE_FAILED = "capture_failed";
    public static final String REASON_WRITE_FAILED = "write_failed";
    public static final String REASON_QUEUE_REJECTED = "queue_rejected";

    /** A snapshot slot; only the first of complete, cancel, drop or release is counted. */
    public static final class SnapshotHandle {
        public final CaptureSession session;
        public final long sequence;
        public boolean claimed;

        public SnapshotHandle(CaptureSession session, long sequence) {
            this.session = session;
            this.sequence = sequence;
        }

        public long getSessionCreatedAt() { return session.getCreatedAt(); }
        public long getSequence() { return sequence; }
        public String getSessionId() { return session.getSessionId(); }

        public boolean matchesLastReason(String reason) { return hasLastReason(session, reason); }
        public synchronized void complete() { if (claim()) completeFor(session); }
        public final boolean claim() {
            if (claimed) return false;
            claimed = true;
            return true;
        }
        public synchronized void cancel() { if (claim()) cancelFor(session); }
        public synchronized void drop() { if (claim()) dropFor(session); }
        /**
         * A plain release records "" as the last reason, and matchesLastReason never matches "".
         */
        public synchronized void release() { releaseWithReason("", true); }
        public synchronized void releaseWithReason(String reason, boolean ok) {
            if (claim()) releaseFor(session, ok, reason);
        }
        public synchronized void releaseWithStatus(boolean ok) { releaseWithReason("", ok); }
    }

    public final String sessionId;
    public final long createdAt;
    public final int maxSnapshots;
    public boolean open = true;
    public String closeReason = "";
    public int issuedCount;
    public int releasedCount;
    public int cancelledCount;
    public int completedCount;
    public int droppedCount;
    public int failedCount;
    public long nextSequence = 1L;
    public String lastReason = "";

    /**
     * Null id becomes "". A negative maxSnapshots becomes 0, and 0 means there is no issue limit.
     */
    public CaptureSession(String sessionId, long createdAt, int maxSnapshots) {
        this.sessionId = sessionId == null ? "" : sessionId;
        this.createdAt = createdAt;
        this.maxSnapshots = Math.max(0, maxSnapshots);
    }

    public static void completeFor(CaptureSession session) { session.recordCompleted(); }
    public static void cancelFor(CaptureSession session) { session.recordCancelled(); }
    public static void dropFor(CaptureSession session) { session.recordDropped(); }
    public static void releaseFor(CaptureSession session, boolean ok, String reason) {
        session.recordRelease(ok, reason);
    }
    public static boolean hasLastReason(CaptureSession session, String reason) {
        return session.matchesLastReason(reason);
    }

    public synchronized boolean tryClose(String reason) {
        // Only the first close counts; later reasons are ignored.
        if (!open) return false;
        open = false;
        closeReason = reason == null ? "" : reason;
        return true;
    }

    public synchronized SnapshotHandle issueSnapshot() {
        // Returns null once closed or once the limit is reached. Sequence numbers start at 1 and
        // only move forward.
        if (!open || (maxSnapshots > 0 && issuedCount >= maxSnapshots)) return null;
        SnapshotHandle handle = new SnapshotHandle(this, nextSequence++);
        issuedCount++;
        // Issuing the last allowed snapshot closes the session, so open turns false while that
        // handle is still pending.
        if (maxSnapshots > 0 && issuedCount >= maxSnapshots) tryClose(REASON_MAX_SNAPSHOTS);
        return handle;
    }

    public final synchronized void recordCompleted() { completedCount++; }
    public final synchronized void recordCancelled() { cancelledCount++; }
    public final synchronized void recordDropped() { droppedCount++; }
    public final synchronized void recordRelease(boolean ok, String reason) {
        // Every release counts, including failed ones; failedCount is a subset of releasedCount.
        releasedCount++;
        if (!ok) failedCount++;
        lastReason = reason == null ? "" : reason;
    }

    public synchronized int getIssuedCount() { return issuedCount; }
    public synchronized int getCompletedCount() { return completedCount; }
    public synchronized int getCancelledCount() { return cancelledCount; }
    public synchronized int getDroppedCount() { return droppedCount; }
    public long getCreatedAt() { return createdAt; }
    public synchronized int getFailedCount() { return failedCount; }
    public int getMaxSnapshots() { return maxSnapshots; }
    public synchronized int getPendingCount() {
        return computePendingCount();
    }
    /**
     * Clamped at 0 so extra outcome counts cannot make the pending count negative. Callers must
     * hold the session lock.
     */
    public final int computePendingCount() {
        return Math.max(0, issuedCount - releasedCount - cancelledCount
                - completedCount - droppedCount);
    }
    public synchronized int getReleasedCount() { return releasedCount; }
    public String getSessionId() { return sessionId; }
    public synchronized String getCloseReason() { return closeReason; }
    public synchronized boolean isOpen() { return open; }
    /**
     * Finished means closed with nothing pending; draining means closed with handles still
     * outstanding.
     */
    public synchronized boolean isFinished() { return !open && computePendingCount() == 0; }
    public final synchronized boolean matchesLastReason(String reason) {
        return reason != null && !reason.isEmpty() && reason.equals(lastReason);
    }
    public synchronized boolean isDraining() { return !open && computePendingCount() > 0; }
}
