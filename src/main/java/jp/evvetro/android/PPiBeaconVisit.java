package jp.evvetro.android;

import java.io.Serializable;

/**
 * Event payload delivered to {@link jp.evvetro.android.tasks.PPSdkApiReceiver}.
 */
public class PPiBeaconVisit implements Serializable {
}
