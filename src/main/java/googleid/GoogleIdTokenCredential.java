/*
 * Builds a credential option that asks for an ID token and carries a server client ID, an optional
 * hosted-domain filter and an optional nonce. The constructor packs these values into bundles
 * through Companion.createBundle and hands them to the base option, then keeps them in public
 * fields. Companion.fromBundle goes the other way: it reads the same string keys and calls the
 * same constructor. Builder collects the values and also calls that constructor, so every path to
 * an instance passes the same non-empty check on the server client ID. The keys written in
 * createBundle and read in fromBundle must stay identical, or a round trip through a Bundle loses
 * values.
 */
package googleid;

import android.os.Bundle;

import annotation.NonNull;
import annotation.Nullable;

import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;

import credentials.BaseCredentialOption;

import jvm.ExposeStaticAnnotation;

import nullness.NonnullAnnotation;
import nullness.NullableAnnotation;

import runtime.ConstructorMarker;
import runtime.NullChecks;

/**
 * This class is a helper class to create a credential including a google Id token.
 *
 */
public final class GoogleIdTokenCredential
        extends BaseCredentialOption {

    @NullableAnnotation
    public final String hostedDomainFilter;

    @NonnullAnnotation
    public final String serverClientId;

    @NullableAnnotation
    public final String nonce;


    @NonnullAnnotation
    public static final Companion Companion = new Companion(null);

    /**
     * Each of the two bundle arguments is a separate call to createBundle with the same inputs, so
     * the base class gets two distinct Bundle objects. A null serverClientId is already rejected
     * inside createBundle during the super call, before the check below runs.
     */
    public GoogleIdTokenCredential(@NonNull String serverClientId,
                         @NullableAnnotation
                         String hostedDomainFilter,
                         @NullableAnnotation
                         String nonce) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL",
                Companion.createBundle(serverClientId, hostedDomainFilter, nonce, true),
                Companion.createBundle(serverClientId, hostedDomainFilter, nonce, true),
                true, true, null, 32, null);
        NullChecks.checkParameterNotNull(serverClientId, "serverClientId");
        this.serverClientId = serverClientId;
        this.hostedDomainFilter = hostedDomainFilter;
        this.nonce = nonce;
        // Only the empty string is rejected here: "" has length 0 and throws, but a blank value
        // such as " " has length 1 and is accepted.
        if (serverClientId.length() <= 0) {
            throw new IllegalArgumentException("serverClientId should not be empty");
        }
    }

    @Nullable
    public final String getHostedDomainFilter() {
        return hostedDomainFilter;
    }

    @Nullable
    public final String getNonce() {
        return nonce;
    }

    @NonnullAnnotation
    public final String getServerClientId() {
        return serverClientId;
    }


    /**
     * Static entry point that delegates to the shared Companion instance, so callers can write
     * GoogleIdTokenCredential.fromBundle(bundle) directly.
     */
    @ExposeStaticAnnotation
    @NonnullAnnotation
    public static final  GoogleIdTokenCredential fromBundle(@NonNull Bundle bundle) throws GoogleIdTokenParsingException {
        return Companion.fromBundle(bundle);
    }


    /**
     * The server client ID is fixed when the builder is made, and the other two values start as
     * null. Setters may be called in any order before build. Each build call makes a new
     * credential from the current values, so one builder can produce several credentials.
     */
    public static final class Builder {

        @NullableAnnotation
        public String hostedDomainFilter;

        @NonnullAnnotation
        public final String serverClientId;

        @NullableAnnotation
        public String nonce;

        public Builder(@NonNull String serverClientId) {
            NullChecks.checkParameterNotNull(serverClientId, "serverClientId");
            this.serverClientId = serverClientId;
        }

        @NonnullAnnotation
        public final GoogleIdTokenCredential build() {
            return new GoogleIdTokenCredential(serverClientId, hostedDomainFilter, nonce);
        }

        /**
         * Unlike setNonce, this setter rejects null, so once a filter is set it cannot be cleared
         * back to null through the builder.
         */
        @NonnullAnnotation
        public final Builder setHostedDomainFilter(@NonNull String hostedDomainFilter) {
            NullChecks.checkParameterNotNull(hostedDomainFilter, "hostedDomainFilter");
            this.hostedDomainFilter = hostedDomainFilter;
            return this;
        }

        @NonnullAnnotation
        public final Builder setNonce(@NullableAnnotation String nonce) {
            this.nonce = nonce;
            return this;
        }
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(@NonNull ConstructorMarker constructorMarker) {
        }

        /**
         * Every entry is written even when its value is null, so a null nonce or filter is stored
         * under its key and later read back by getString as null.
         */
        @ExposeStaticAnnotation
        @NonnullAnnotation
        public static final Bundle createBundle(@NonNull String serverClientId,
                                    @NullableAnnotation
                                    String hostedDomainFilter,
                                    @NullableAnnotation
                                    String nonce,
                                    boolean autoSelectEnabled) {
            NullChecks.checkParameterNotNull(serverClientId, "serverClientId");
            Bundle result = new Bundle();
            result.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId);
            result.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE", nonce);
            result.putString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER", hostedDomainFilter);
            result.putBoolean("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_AUTO_SELECT_ENABLED", true);
            result.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE", "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL");
            return result;
        }


        /**
         * Only three keys are read back, and a missing server client ID makes checkNotNull throw.
         * Any exception inside the try is wrapped in GoogleIdTokenParsingException, so callers see
         * one exception type. This includes the constructor's IllegalArgumentException: a bundle
         * whose server client ID is "" ends up as a parsing exception.
         */
        @ExposeStaticAnnotation
        @NonnullAnnotation
        public final GoogleIdTokenCredential fromBundle(@NonNull Bundle data) throws GoogleIdTokenParsingException {
            NullChecks.checkParameterNotNull(data, "data");
            try {
                String serverClientId = data.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID");
                NullChecks.checkNotNull(serverClientId);
                String nonce = data.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_NONCE");
                String hostedDomainFilter = data.getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER");
                return new GoogleIdTokenCredential(serverClientId, hostedDomainFilter, nonce);
            } catch (Exception e) {
                throw new GoogleIdTokenParsingException(e);
            }
        }
    }

}
