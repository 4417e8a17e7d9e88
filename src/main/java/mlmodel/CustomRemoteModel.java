/*
 * Wraps a RemoteModel as a ModelBase of type CUSTOM. It is built through a Builder that rejects a
 * null RemoteModel using Preconditions.
 */
package mlmodel;

import android.text.TextUtils;

import common.Preconditions;

import annotation.NonNull;

import keep.Keep;

import modeltype.ModelType;

public final class CustomRemoteModel extends ModelBase {
    public final RemoteModel remoteModel;

    public static class Builder {
        @NonNull
        public final RemoteModel remoteModel;

        public Builder(@NonNull RemoteModel remoteModel) {
            Preconditions.checkNotNull(remoteModel);
            this.remoteModel = remoteModel;
        }

        @NonNull
        public CustomRemoteModel build() {
            return new CustomRemoteModel(this.remoteModel, null);
        }
    }

    public CustomRemoteModel(RemoteModel remoteModel, ModelOptions modelOptions) {
        // TextUtils.isEmpty is true for both null and empty names, so an unnamed model passes
        // "no_model_name" to ModelBase; the second super argument is always null.
        super(TextUtils.isEmpty(remoteModel.getModelName()) ? "no_model_name" : remoteModel.getModelName(), null, ModelType.CUSTOM);
        this.remoteModel = remoteModel;
    }

    @Keep
    @NonNull
    public RemoteModel getRemoteModel() {
        return this.remoteModel;
    }
}
