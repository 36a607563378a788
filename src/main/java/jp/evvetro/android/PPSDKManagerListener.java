package jp.evvetro.android;

/**
 * Told whether the SDK start begun by {@link PPSDKManager#serviceStartWithAppId} succeeded.
 * Both callbacks arrive on the main thread.
 */
public interface PPSDKManagerListener {
    void onSuccessServiceStart();

    void onFailureServiceStart(int code);
}
