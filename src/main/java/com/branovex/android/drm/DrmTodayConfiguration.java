/*
 * Extends DrmConfiguration with DRMtoday account and request data, and builds license server URLs
 * for the Onboard server. The nested builder checks the required arguments, sets defaults and
 * generates a random request token. Its build method refuses OMA without an asset ID before
 * calling the private constructor, which hands the shared settings to the superclass.
 * getLicenseServerUrl and getCustomUrl branch on onboardServer. Parcel round-trips depend on
 * writeToParcel and the Parcel constructor listing the same twenty values in the same order.
 */
package com.branovex.android.drm;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.C;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRMtoday specific DRM configuration.
 */
@SuppressWarnings("WeakerAccess")
public class DrmTodayConfiguration extends DrmConfiguration implements Parcelable {

    public static class DrmTodayConfigurationBuilder {
        private final String userId;
        private final String merchant;
        private final String sessionId;
        private final String environmentUri;
        private String assetId;
        private String variantId;
        private String userToken;
        private final DrmScheme drmScheme;
        private SecurityLevel securityLevel;
        private DrmScheme fallbackScheme;
        private boolean enabled;
        private String licenseUrl;
        private boolean onboardServer;
        private List<String> tags;
        private String customUrl;
        private boolean secureDecode;
        private boolean secureBuffer;
        private String serverUrl;
        private long timestamp;
        private String tokenOverride;

        /**
         * Builder for {@link DrmTodayConfiguration}.
         *
         * @param startUrl  the environment URI
         * @param userId    the user ID
         * @param sessionId the session ID
         * @param merchant  the DRMtoday merchant
         * @param assetId   the asset ID, required for OMA DRM
         * @param drm       the DRM scheme
         */
        public DrmTodayConfigurationBuilder(String startUrl, String userId, String sessionId, String merchant, String assetId, DrmScheme drm) {
            // Each required argument must be non-null and not blank: a User ID of only spaces
            // fails with IllegalArgumentException, and a null one fails with NullPointerException.
            requireNonEmpty("Environment URI", startUrl);
            requireNonEmpty("User ID", userId);
            requireNonEmpty("Session ID", sessionId);
            requireNonEmpty("Merchant", merchant);
            requireNonEmpty("DRM", drm);
            this.environmentUri = startUrl;
            this.userId = userId;
            this.sessionId = sessionId;
            this.merchant = merchant;
            this.drmScheme = drm;
            this.assetId = assetId;
            // Defaults are software security, enabled, no Onboard server, an unset start time, and
            // no token override, so build generates a token.
            this.securityLevel = SecurityLevel.SOFTWARE;
            this.enabled = true;
            this.onboardServer = false;
            this.secureBuffer = false;
            this.timestamp = C.TIME_UNSET;
            this.tokenOverride = null;
        }

        /**
         * The blank check uses the toString form, so for the scheme argument only null can fail,
         * because an enum constant prints as its name.
         */
        private static void requireNonEmpty(String paramName, Object obj) {
            if (obj == null) {
                throw new NullPointerException("NULL " + paramName + " not permitted");
            } else if (obj.toString().trim().isEmpty()) {
                throw new IllegalArgumentException("Empty " + paramName + " not permitted");
            }
        }

        /**
         * Generates a random hexadecimal request token of 32 characters.
         *
         * @return the request token
         */
        private String generateToken() {
            // Sixteen SecureRandom bytes become 32 lowercase hex digits. The & 0xff mask makes a
            // byte of -1 format as ff instead of the sign-extended ffffffff.
            byte[] bytes = new byte[16];
            SecureRandom rand = new SecureRandom();
            rand.nextBytes(bytes);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }

        /**
         * Sets the User token.
         *
         * @param userToken the user token
         * @return the current builder instance
         */
        public DrmTodayConfigurationBuilder setUserToken(String userToken) {
            this.userToken = userToken;
            return this;
        }

        /**
         * Activates {@link DrmTodayConfiguration} with DRMtoday Onboard.
         *
         * @param onboard enable/disable DRMtoday Onboard server
         * @return the current builder instance
         */
        public DrmTodayConfigurationBuilder setOnboardServer(boolean onboard) {
            this.onboardServer = onboard;
            return this;
        }

        /**
         * Custom DRMtoday Onboard server URL.
         *
         * @param url the server url
         * @return the current builder instance
         */
        public DrmTodayConfigurationBuilder setServerUrl(String url) {
            this.serverUrl = url;
            return this;
        }

        /**
         * Custom license server URL
         *
         * @param licenseUrl the license URL
         * @return the current builder instance
         */
        public DrmTodayConfigurationBuilder setLicenseUrl(String licenseUrl) {
            this.licenseUrl = licenseUrl;
            return this;
        }

        /**
         * Sets the variant ID.
         *
         * @param variantId the variant ID
         * @return the current builder instance
         */
        public DrmTodayConfigurationBuilder setVariantId(String variantId) {
            this.variantId = variantId;
            return this;
        }

        /**
         * Creates a DrmTodayConfiguration with the provided configuration parameters.
         *
         * @return a {DrmTodayConfiguration} instance
         * @throws NullPointerException if you are using OMAdrm or the fallbackDrmScheme is set to OMAdrm,
         *                              but the assetId is null
         */
        public DrmTodayConfiguration build() {
            // The check covers the raw fallback set on the builder as well as the primary scheme,
            // so a Widevine primary with an OMA fallback and no asset ID also throws.
            if ((this.drmScheme == DrmScheme.Oma || this.fallbackScheme == DrmScheme.Oma) && this.assetId == null) {
                throw new NullPointerException("NULL assetID is not permitted for OMA-DRM");
            }
            // Without an override, each build call generates a new token.
            String token = this.tokenOverride;
            if (token == null) {
                token = this.generateToken();
            }
            // Argument order matters: the session ID goes second and the asset ID fifth, because
            // the constructor stores its second parameter in sessionId and its fifth in assetId.
            // The builder licenseUrl becomes licenseUrl, the environment URI becomes url, and
            // timestamp becomes startPositionUs.
            return new DrmTodayConfiguration(this.userId, this.sessionId, this.merchant, this.environmentUri, this.assetId, this.drmScheme, this.fallbackScheme, token, this.userToken, this.variantId, this.enabled, this.licenseUrl, new Bundle(), this.onboardServer, this.tags, this.serverUrl, this.customUrl, this.secureDecode, this.secureBuffer, this.timestamp);
        }
    }

    /**
     * Path suffixes appended to the Onboard server URL for each scheme. getLicenseServerUrl reads
     * this map first and uses the same literals when a scheme has no entry.
     */
    public static final Map<DrmScheme, String> defaultPaths;

    static {
        defaultPaths = new HashMap<>();
        defaultPaths.put(DrmScheme.Oma, "cmlaoma/");
        defaultPaths.put(DrmScheme.Widevine, "widevine/");
        defaultPaths.put(DrmScheme.Playready, "Rightsmanager.asmx");
    }

    public final String userId;
    public final String merchant;
    public final String assetId;
    public final String sessionId;
    public final String requestToken;
    public final String variantId;
    public final String userToken;
    // When using DRM Today Onboard
    public final boolean onboardServer;
    public final String serverUrl;
    public final List<String> tags;
    private final String customUrl;

    /**
     * Parameter names are crossed against the fields: the value passed as assetId lands in
     * sessionId, and the one passed as sessionId lands in assetId. Both callers order their
     * arguments accordingly.
     */
    private DrmTodayConfiguration(String userId, String assetId, String merchant, String environmentUrl,
                                  String sessionId, DrmScheme ds, DrmScheme fallback,
                                  String requestToken, String userToken, String variantId,
                                  boolean enabled, String portal, Bundle options,
                                  boolean onboardServer, List<String> tags, String serverUrl,
                                  String customUrl, boolean secureDecode, boolean secureBuffer, long startTime) {
        super(environmentUrl, enabled, ds, fallback, portal, options, secureDecode, secureBuffer, startTime);
        this.userId = userId;
        this.sessionId = assetId;
        this.merchant = merchant;
        this.assetId = sessionId;
        this.requestToken = requestToken;
        this.userToken = userToken;
        this.variantId = variantId;
        this.onboardServer = onboardServer;
        this.tags = tags;
        this.serverUrl = serverUrl;
        this.customUrl = customUrl;
    }

    /**
     * Encodes only the user ID, session ID and merchant. org.json removes a key whose value is
     * null, and a JSONException surfaces as a RuntimeException.
     */
    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", this.userId);
            object.put("sessionId", this.sessionId);
            object.put("merchant", this.merchant);
        } catch (JSONException e) {
            throw new RuntimeException("Unable to encode request data: " + e.getMessage(), e);
        }
        return object.toString();
    }

    /**
     * Returns the custom URL only when Onboard is on and a custom URL was given; otherwise it
     * returns an empty string.
     */
    public String getCustomUrl() {
        final String emptyString = "";
        if (!this.onboardServer) {
            return emptyString;
        }
        if (this.customUrl != null) {
            return this.customUrl;
        }
        return emptyString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets the URL of the license server.
     *
     * @return the license server URL for this configuration
     */
    public String getLicenseServerUrl() {
        // Without Onboard, the environment URL from the builder serves as the license URL.
        if (!onboardServer) {
            return url;
        }

        // Onboard server
        Uri.Builder uriBuilder = Uri.parse(this.serverUrl).buildUpon();
        String typeSuffix = defaultPaths.get(this.drmScheme);
        switch (drmScheme) {
            case Widevine:
                if (typeSuffix == null) {
                    typeSuffix = "widevine/";
                }
                break;
            case Oma:
                if (typeSuffix == null) {
                    typeSuffix = "cmlaoma/";
                }
                break;
            case Playready:
                if (typeSuffix == null) {
                    typeSuffix = "Rightsmanager.asmx";
                }
                break;
            // Any scheme other than these three, BestAvailable included, is not served by Onboard
            // and throws.
            default:
                throw new RuntimeException("DRMtoday Onboard server does not support " + drmScheme);
        }
        uriBuilder.appendEncodedPath(typeSuffix);
        return uriBuilder.build().toString();
    }

    @Override
    public String toString() {
        // Shows only the scheme and the environment URL, leaving tokens and IDs out.
        final StringBuilder sb = new StringBuilder("DrmTodayConfiguration {");
        sb.append("drm=").append(drmScheme);
        sb.append(", environment='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(this.userId);
        out.writeString(this.sessionId);
        out.writeString(this.merchant);
        out.writeString(this.url);
        out.writeString(this.assetId);
        out.writeInt(this.drmScheme.ordinal());
        out.writeInt(this.fallbackScheme.ordinal());
        out.writeString(this.requestToken);
        out.writeString(this.userToken);
        out.writeString(this.variantId);
        out.writeByte((byte) (this.enabled ? 1 : 0));
        out.writeString(this.licenseUrl);
        out.writeBundle(this.options);
        out.writeByte((byte) (onboardServer ? 1 : 0));
        out.writeStringList(this.tags);
        out.writeString(this.serverUrl);
        out.writeString(customUrl);
        out.writeInt(this.secureDecode ? 1 : 0);
        out.writeInt(this.secureBuffer ? 1 : 0);
        out.writeLong(this.startPositionUs);
    }

    DrmTodayConfiguration(Parcel in) {
        // Java evaluates arguments left to right, so the reads happen in the order the values were
        // written. The scheme read back still passes through DrmHelper in the superclass
        // constructor.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                DrmScheme.values()[in.readInt()], DrmScheme.values()[in.readInt()],
                in.readString(), in.readString(), in.readString(), in.readByte() == 1,
                in.readString(), in.readBundle(DrmTodayConfiguration.class.getClassLoader()),
                in.readByte() == 1, in.createStringArrayList(), in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1, in.readLong());
    }

    public static final Creator<DrmTodayConfiguration> CREATOR = new DrmTodayConfigurationCreator();
}
