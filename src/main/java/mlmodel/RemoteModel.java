/*
 * Abstract base that holds a nullable model name for remote models. Equality needs the exact same
 * runtime class and equal names, with two null names counting as equal, and hashCode and toString
 * use only the name.
 */
package mlmodel;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.annotation.Keep;

public abstract class RemoteModel {
    @Nullable
    public final String modelName;

    @Keep
    public RemoteModel(@Nullable String remoteModelName) {
        this.modelName = remoteModelName;
    }

    @Nullable
    public final String getModelName() {
        return this.modelName;
    }

    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // The getClass comparison keeps two different subclasses unequal even when their names
        // match.
        if (o != null && o.getClass().equals(getClass())) {
            return Objects.equals(this.modelName, ((RemoteModel) o).modelName);
        }
        return false;
    }

    public int hashCode() {
        return Objects.hash(this.modelName);
    }

    @NonNull
    public String toString() {
        return "RemoteModelSource{firebaseModelName=" + this.modelName + "}";
    }
}
