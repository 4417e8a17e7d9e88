package mlmodel;

import common.Objects2;

import annotation.NonNull;
import annotation.Nullable;

import tostring.ToStringHelper;
import tostring.ToStringHelpers;

import keep.Keep;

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
        // Exact class match rather than instanceof, so two different subclasses with the same name
        // are never equal; two null names compare equal.
        if (o != null && o.getClass().equals(getClass())) {
            return Objects2.equal(this.modelName, ((RemoteModel) o).modelName);
        }
        return false;
    }

    public int hashCode() {
        return Objects2.hash(this.modelName);
    }

    @NonNull
    public String toString() {
        ToStringHelper r = ToStringHelpers.create("RemoteModelSource");
        r.add("firebaseModelName", this.modelName);
        return r.toString();
    }
}
