/*
 * Holds one stop of a route (id, names, passage time string and coordinates) and passes it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor use one fixed
 * order: four strings, then two doubles. CREATOR is the hook Android calls to rebuild the object
 * from that order.
 */
package be.fenvevia.delijn.halteaankondiging.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop of a route, as RequestResponseParser.createStation reads it. timeStamp is the passage
 * time as 0001-01-01THH:mm:ss+hhmm.
 */
public class Station implements Parcelable {
    private String stationId;
    private String name;
    private String displayName;
    private String timeStamp;
    private double latitude;
    private double longitude;

    /**
     * Empty instance for parsers and tests that fill it through setters; until then every string
     * is null and both coordinates are 0.
     */
    public Station() {

    }

    /**
     * Reads in the order of writeToParcel.
     */
    public Station(final Parcel pc) {
        // Must match writeToParcel field for field, because a parcel has no names, only positions.
        // One extra or missing read shifts every later value and corrupts anything read after it
        // from the same parcel.
        stationId = pc.readString();
        name = pc.readString();
        displayName = pc.readString();
        timeStamp = pc.readString();
        latitude = pc.readDouble();
        longitude = pc.readDouble();
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(final String stationId) {
        this.stationId = stationId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(final String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // Any field added to the class must be written here and read in the constructor at the
        // same position.
        parcel.writeString(stationId);
        parcel.writeString(name);
        parcel.writeString(displayName);
        parcel.writeString(timeStamp);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(final Parcel pc) {
            return new Station(pc);
        }

        @Override
        public Station[] newArray(int size) {
            // Only allocates the array; every slot starts null.
            return new Station[size];
        }
    };
}
