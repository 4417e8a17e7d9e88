/*
 * Immutable pair of download requirements, charging and Wi-Fi, assembled by a Builder whose flags
 * start false and can only be switched on. Two instances are equal exactly when both flags match,
 * and hashCode uses the same two flags, so equal conditions behave alike as map keys or set
 * members.
 */
package mlmodel;

import android.annotation.TargetApi;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class DownloadConditions {
    public final boolean requireCharging;
    public final boolean requireWifi;

    public static class Builder {
        public boolean requireCharging = false;
        public boolean requireWifi = false;

        @NonNull
        public Builder setRequireWifi() {
            this.requireWifi = true;
            return this;
        }

        @TargetApi(24)
        @NonNull
        @RequiresApi(24)
        public Builder setRequireCharging() {
            this.requireCharging = true;
            return this;
        }

        @NonNull
        public DownloadConditions build() {
            return new DownloadConditions(this.requireCharging, this.requireWifi, null);
        }
    }

    public DownloadConditions(boolean requireCharging, boolean requireWifi, Object marker) {
        this.requireCharging = requireCharging;
        this.requireWifi = requireWifi;
    }

    public boolean getRequireCharging() {
        return this.requireCharging;
    }

    public boolean getRequireWifi() {
        return this.requireWifi;
    }

    public boolean equals(@Nullable Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DownloadConditions)) {
            return false;
        }
        DownloadConditions downloadConditions = (DownloadConditions) other;
        // Because the check uses instanceof, a subclass instance compares equal when both flags
        // match.
        return this.requireCharging == downloadConditions.requireCharging && this.requireWifi == downloadConditions.requireWifi;
    }

    public int hashCode() {
        return Objects.hash(Boolean.valueOf(this.requireCharging), Boolean.valueOf(this.requireWifi));
    }
}
