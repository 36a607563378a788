/*
 * Builds one shared instance the first time getInstance is called, reading each credential from
 * DeviceToken. Later calls return that same object, so they see only what is saved through this
 * object or written to its public fields.
 */
package jp.evvetro.android.obfuscated.config;

import android.content.Context;

import java.util.UUID;

import jp.evvetro.android.obfuscated.prefs.DeviceToken;

/**
 * Process-wide holder of the app key, this install's UUID and the temporary access credentials.
 * Values are loaded from "pp_token_data" on first use; TokenRequest updates both.
 */
public final class AppCredentials {
    /**
     * Fixed number returned by getSdkVersion.
     */
    private static final int SDK_VERSION = 1;
    private static AppCredentials instance;

    public String appKey;
    public String accessKeyId;
    public String secretAccessKey;
    public String sessionToken;
    public String expiration;
    private String uuid;

    public static synchronized AppCredentials getInstance(Context context) {
        // The method is synchronized on the class, so two threads cannot both build and store an
        // instance.
        if (instance == null) {
            AppCredentials c = new AppCredentials();
            c.appKey = DeviceToken.get(context, "app_key");
            c.accessKeyId = DeviceToken.get(context, "access_key_id");
            c.secretAccessKey = DeviceToken.get(context, "secret_access_key");
            c.sessionToken = DeviceToken.get(context, "session_token");
            c.expiration = DeviceToken.get(context, "expiration");
            c.uuid = DeviceToken.get(context, "uuid");
            // On the first run no UUID is stored yet. A random one is made and saved, so later
            // processes read back the same id.
            if (c.uuid == null) {
                c.uuid = UUID.randomUUID().toString();
                DeviceToken.save(context, "uuid", c.uuid);
            }
            instance = c;
        }
        return instance;
    }

    public static int getSdkVersion() {
        return SDK_VERSION;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Updates memory and storage together, so the key is still there in a new process.
     */
    public void setAppKey(Context context, String appKey) {
        this.appKey = appKey;
        DeviceToken.save(context, "app_key", appKey);
    }
}
