/*
 * Keeps at most one current Session, created by begin and ended by release or clear, with every
 * static state method synchronized on the class. Each session has a mode, a version counter and an
 * optional target label and index. reserveManual moves a manual session from version 0 to 1, claim
 * advances a matching version by one, and findReady recognises version 2. sameTarget compares
 * targets leniently and treats a missing label or a negative index as a match.
 */
package com.garmevan.mutongji.services;

/** 跟踪手动/录屏会话，基于 label+version 判断会话持续性。 */
public final class SessionRegistry {
    public static final String PROTOCOL_VERSION = "v3";
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_RECORDING = "recording";

    public static Session current;
    /**
     * Incremented by each Session constructor before use, so the first id is 1 and 0 is never a
     * session id; begin constructs sessions under the class lock.
     */
    public static long sessionCounter;

    public static final class Session {
        public final long id;
        public final String mode;
        public boolean confirmed;
        public int version;
        public String target;
        /**
         * -1 means no index is known, and sameTarget treats any negative index as matching.
         */
        public int index = -1;

        public Session(String mode) {
            id = ++sessionCounter;
            this.mode = mode;
        }

        public boolean matchesTarget(String targetLabel, int targetVersion) {
            return sameTarget(target, index, targetLabel, targetVersion);
        }

        /**
         * Example: with target null, updateTarget("a", 2) matches because the label is missing and
         * stores "a" and 2; a later ("a", 3) then fails. An empty label matches and leaves the
         * target unchanged.
         */
        public boolean updateTarget(String targetLabel, int targetVersion) {
            if (!matchesTarget(targetLabel, targetVersion)) {
                return false;
            }
            if (targetLabel != null && !targetLabel.isEmpty()) {
                target = targetLabel;
                if (targetVersion >= 0) {
                    index = targetVersion;
                }
            }
            return true;
        }
    }

    public static synchronized Session begin(String mode) {
        if (mode == null || mode.isEmpty() || current != null) {
            return null;
        }
        current = new Session(mode);
        return current;
    }

    /**
     * The caller passes the id and version it last saw, and only an exact match advances the
     * version, so of two claims made with the same version only the first succeeds.
     */
    public static synchronized Session claim(long id, int version) {
        if (current == null || current.id != id || current.version != version) {
            return null;
        }
        current.version++;
        return current;
    }

    public static synchronized boolean hasSession() {
        return current != null;
    }

    public static synchronized boolean isCurrent(Session session) {
        return session != null && session == current;
    }

    public static synchronized boolean isManualActive() {
        return current != null && MODE_MANUAL.equals(current.mode);
    }

    public static synchronized boolean isManualConfirmed() {
        return isManualActive() && current.confirmed;
    }

    public static synchronized boolean confirmManual(Session session) {
        if (!isCurrent(session) || !MODE_MANUAL.equals(session.mode)) {
            return false;
        }
        session.confirmed = true;
        return true;
    }

    public static synchronized long reserveManual(Session session) {
        // Returns 0 on refusal, which can never be a real id.
        if (!isCurrent(session) || !MODE_MANUAL.equals(session.mode) || session.version != 0) {
            return 0;
        }
        session.version = 1;
        return session.id;
    }

    public static synchronized Session findReady(long id) {
        // Version 2 is reached after reserveManual followed by one successful claim.
        return current != null && current.id == id && current.version == 2 ? current : null;
    }

    public static synchronized void release(Session session) {
        if (session != null && session == current) {
            current = null;
        }
    }

    public static synchronized void clear() {
        current = null;
    }

    public static boolean sameTarget(
            String firstLabel,
            int firstVersion,
            String secondLabel,
            int secondVersion) {
        // Example: ("a", -1) against ("a", 5) matches, ("a", 1) against ("b", 1) does not, and a
        // null or empty label on either side matches anything.
        if (firstLabel == null
                || firstLabel.isEmpty()
                || secondLabel == null
                || secondLabel.isEmpty()) {
            return true;
        }
        return firstLabel.equals(secondLabel)
                && (firstVersion < 0 || secondVersion < 0 || firstVersion == secondVersion);
    }
}
