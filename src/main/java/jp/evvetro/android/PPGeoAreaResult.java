/*
 * Immutable record of one area event that parcels itself. Dates are written as epoch milliseconds
 * with -1 standing for null, the status as its enum name, and the area through PPGeoArea's own
 * CREATOR; createFromParcel reads them back in the same order and turns each marker back into
 * null.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One geo-area event: entry into (AT) or exit from (LEFT) an area, with its session.
 */
public class PPGeoAreaResult implements Parcelable {

    public enum PPGeoAreaResultStatus {
        PP_GEO_AREA_RESULT_STATUS_AT,
        PP_GEO_AREA_RESULT_STATUS_LEFT
    }

    private final String geoAreaSessionID;
    private final Date startTime;
    private final Date eventTime;
    /**
     * Kept and parcelled but not exposed by a getter.
     */
    private final long elapsedTime;
    private final PPGeoAreaResultStatus status;
    private final PPGeoArea ppGeoArea;

    public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date eventTime, long elapsedTime,
                           PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
        this.geoAreaSessionID = geoAreaSessionID;
        this.startTime = startTime;
        this.eventTime = eventTime;
        this.elapsedTime = elapsedTime;
        this.status = status;
        this.ppGeoArea = ppGeoArea;
    }

    public String getGeoAreaSessionID() {
        return geoAreaSessionID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public PPGeoAreaResultStatus getStatus() {
        return status;
    }

    public PPGeoArea getPpGeoArea() {
        return ppGeoArea;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geoAreaSessionID);
        // Reading treats any negative value as null, so a date before 1970 does not survive the
        // trip: e.g. getTime() of -5000 is written and comes back as null.
        dest.writeLong(startTime == null ? -1 : startTime.getTime());
        dest.writeLong(eventTime == null ? -1 : eventTime.getTime());
        dest.writeLong(elapsedTime);
        // Written by name so reading can use valueOf, which needs the exact constant name; null
        // stays null.
        dest.writeString(status == null ? null : status.name());
        dest.writeParcelable(ppGeoArea, flags);
    }

    public static final Creator<PPGeoAreaResult> CREATOR = new Creator<PPGeoAreaResult>() {
        @Override
        public PPGeoAreaResult createFromParcel(Parcel in) {
            String session = in.readString();
            long start = in.readLong();
            long event = in.readLong();
            long elapsed = in.readLong();
            String status = in.readString();
            // PPGeoArea's class loader lets the parcel find PPGeoArea.CREATOR, which then picks
            // circle or polygon.
            PPGeoArea area = in.readParcelable(PPGeoArea.class.getClassLoader());
            // e.g. start 1000 gives new Date(1000), while -1 gives null.
            return new PPGeoAreaResult(session, start < 0 ? null : new Date(start), event < 0 ? null : new Date(event),
                    elapsed, status == null ? null : PPGeoAreaResultStatus.valueOf(status), area);
        }

        @Override
        public PPGeoAreaResult[] newArray(int size) {
            return new PPGeoAreaResult[size];
        }
    };
}
