/*
 * Base of the circle and polygon areas, and the one place both are parcelled. writeToParcel puts a
 * kind flag first (1 for a circle, 2 otherwise), then id, name and Wi-Fi list, then either center
 * and radius or the corner list; CREATOR reads the same fields in the same order and picks the
 * subclass from the flag. Tags are not written, so an area read from a parcel starts with no tags.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A geo area as handed to the app: a circle or a polygon with its id, name, the Wi-Fi access
 * points (BSSIDs) found in it and its tags.
 */
public abstract class PPGeoArea implements Parcelable {
    private final String id;
    private final String name;
    private final List<String> wifis;
    /**
     * Starts empty; filled by callers through getTags.
     */
    private final List<PPGeoAreaTag> tags = new ArrayList<>();

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    PPGeoArea(String id, String name, List<String> wifis) {
        this.id = id;
        this.name = name;
        this.wifis = wifis;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so callers add tags to it directly.
     */
    public List<PPGeoAreaTag> getTags() {
        return tags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every area that is not a circle is written as kind 2 and cast to a polygon below.
        dest.writeInt(this instanceof PPGeoAreaCircle ? 1 : 2);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeStringList(wifis);
        if (this instanceof PPGeoAreaCircle) {
            dest.writeParcelable(((PPGeoAreaCircle) this).getCenter(), flags);
            dest.writeInt(((PPGeoAreaCircle) this).getRadius());
        } else {
            dest.writeTypedList(((PPGeoAreaPolygon) this).getCoordinates());
        }
    }

    public static final Creator<PPGeoArea> CREATOR = new Creator<PPGeoArea>() {
        @Override
        public PPGeoArea createFromParcel(Parcel in) {
            // Any kind other than 1 builds a polygon.
            int kind = in.readInt();
            String id = in.readString();
            String name = in.readString();
            List<String> wifis = in.createStringArrayList();
            if (kind == 1) {
                Location center = in.readParcelable(Location.class.getClassLoader());
                return new PPGeoAreaCircle(id, name, wifis, center, in.readInt());
            }
            // Reads the corners written by writeTypedList.
            return new PPGeoAreaPolygon(id, name, wifis, in.createTypedArrayList(Location.CREATOR));
        }

        @Override
        public PPGeoArea[] newArray(int size) {
            return new PPGeoArea[size];
        }
    };
}
