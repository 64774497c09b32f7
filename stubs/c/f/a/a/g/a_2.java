// Stand-in for NPAW Youbora lib 6 (obfuscated names c.f.a.a.*): only what this project uses.
package c.f.a.a.g;

import android.os.Bundle;

/**
 * Youbora options. Kept as plain values; {@link #rb()} and the Bundle constructor use the keys
 * below.
 */
public class a_2 {

    public static final String KEY_ACCOUNT_CODE = "accountCode";
    public static final String KEY_OFFLINE = "offline";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_ANALYTICS_ONLY = "analyticsOnly";
    public static final String KEY_CONTENT_METADATA = "content.metadata";
    public static final String KEY_CONTENT_BITRATE = "content.bitrate";
    public static final String KEY_CONTENT_RESOURCE = "content.resource";
    public static final String KEY_CONTENT_TITLE = "content.title";

    private String accountCode;
    private boolean offline;
    private String username;
    private Boolean analyticsOnly;
    private Bundle contentMetadata = new Bundle();
    private Double contentBitrate;
    private String contentResource;
    private String contentTitle;

    public a_2() {
    }

    /** Reads the options from a bundle made by {@link #rb()}; a null bundle gives the defaults. */
    public a_2(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        accountCode = bundle.getString(KEY_ACCOUNT_CODE);
        offline = bundle.getBoolean(KEY_OFFLINE, false);
        username = bundle.getString(KEY_USERNAME);
        if (bundle.containsKey(KEY_ANALYTICS_ONLY)) {
            analyticsOnly = bundle.getBoolean(KEY_ANALYTICS_ONLY);
        }
        Bundle metadata = bundle.getBundle(KEY_CONTENT_METADATA);
        if (metadata != null) {
            contentMetadata = new Bundle(metadata);
        }
        if (bundle.containsKey(KEY_CONTENT_BITRATE)) {
            contentBitrate = bundle.getDouble(KEY_CONTENT_BITRATE);
        }
        contentResource = bundle.getString(KEY_CONTENT_RESOURCE);
        contentTitle = bundle.getString(KEY_CONTENT_TITLE);
    }

    /** Sets the account code. */
    public void a(String accountCode) {
        this.accountCode = accountCode;
    }

    /** The account code. */
    public String getAccountCode() {
        return accountCode;
    }

    /** Sets offline mode: events are stored instead of sent. */
    public void i(boolean offline) {
        this.offline = offline;
    }

    /** Whether offline mode is on. */
    public boolean lb() {
        return offline;
    }

    /** Sets the user name. */
    public void Ia(String username) {
        this.username = username;
    }

    /** The user name. */
    public String getUsername() {
        return username;
    }

    /** Sets the analytics-only flag. */
    public void a(Boolean analyticsOnly) {
        this.analyticsOnly = analyticsOnly;
    }

    /** The content metadata, never null. */
    public Bundle qa() {
        return contentMetadata;
    }

    /** Sets the content metadata. */
    public void d(Bundle contentMetadata) {
        this.contentMetadata = contentMetadata != null ? contentMetadata : new Bundle();
    }

    /** The content bitrate, or null. */
    public Double ba() {
        return contentBitrate;
    }

    /** Sets the content bitrate. */
    public void a(Double contentBitrate) {
        this.contentBitrate = contentBitrate;
    }

    /** The content resource (url), or null. */
    public String wa() {
        return contentResource;
    }

    /** Sets the content resource (url). */
    public void ha(String contentResource) {
        this.contentResource = contentResource;
    }

    /** Sets the content title. */
    public void ma(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    /** The options as a bundle. */
    public Bundle rb() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACCOUNT_CODE, accountCode);
        bundle.putBoolean(KEY_OFFLINE, offline);
        bundle.putString(KEY_USERNAME, username);
        if (analyticsOnly != null) {
            bundle.putBoolean(KEY_ANALYTICS_ONLY, analyticsOnly);
        }
        bundle.putBundle(KEY_CONTENT_METADATA, new Bundle(contentMetadata));
        if (contentBitrate != null) {
            bundle.putDouble(KEY_CONTENT_BITRATE, contentBitrate);
        }
        bundle.putString(KEY_CONTENT_RESOURCE, contentResource);
        bundle.putString(KEY_CONTENT_TITLE, contentTitle);
        return bundle;
    }
}
