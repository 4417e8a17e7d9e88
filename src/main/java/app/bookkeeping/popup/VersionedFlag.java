package app.bookkeeping.popup;

/**
 * A boolean (here: recognition paused) with a version that changes on every switch. Work captured under one
 * version runs only while that version is still current and the flag is off, so a pause (or a pause and resume)
 * drops everything queued before it.
 */
public final class VersionedFlag {
    private boolean enabled;
    private long version;

    public VersionedFlag(boolean enabled, long version) {
        this.enabled = enabled;
        this.version = version;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized long getVersion() {
        return version;
    }

    /** True while the flag is off and nothing switched since version was read. */
    public synchronized boolean isCurrentVersion(long version) {
        return !enabled && this.version == version;
    }

    /** Runs task (under the lock, so no switch happens meanwhile) only if isCurrentVersion(version). */
    public synchronized boolean runIfVersion(long version, Runnable task) {
        if (!isCurrentVersion(version)) return false;
        task.run();
        return true;
    }

    /** Returns false when the value is already set; otherwise switches it and moves to a new version. */
    public synchronized boolean setEnabled(boolean value) {
        if (enabled == value) return false;
        enabled = value;
        version++;
        return true;
    }
}
