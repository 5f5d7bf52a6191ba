/*
 * Holds one transit line entry at a stop: line numbers, type, description, colours, stop id,
 * direction data and timing strings. RequestResponseParser.parseRoute fills it through the
 * setters, and the getters feed the request bodies and other readers. It implements Parcelable so
 * Android can copy it between components. Route(Parcel) must read fields in exactly the order
 * writeToParcel writes them, and CREATOR is the hook Android uses to rebuild an instance.
 */
package be.fenvevia.delijn.halteaankondiging.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Route implements Parcelable {
    /**
     * Boxed Double, like internRouteNr; writeToParcel unboxes both with writeDouble, so they must
     * be non-null before a Route is parcelled.
     */
    private Double routeType;
    private String routeNr;
    private Double internRouteNr;
    private String description;

    /**
     * Packed ARGB ints, as produced by Color.rgb in the parser, so alpha is always 255 for parsed
     * routes.
     */
    private int backgroundColor;
    private int foregroundColor;

    private int stationId;
    /**
     * Declared as ArrayList so it can go through writeSerializable; stays null when the response
     * had no routeDirection.
     */
    private ArrayList<String> identifiers;
    
    private String publicIdentifier;
    private String direction;

    private String theoreticalTiming;
    private int timeDifference;

    private String theoreticalTime;
    private String actualTime;

    public Route() {

    }

    /**
     * Reads in the same sequence as writeToParcel; reordering or adding a field on only one side
     * shifts every later value and corrupts the copy.
     */
    public Route(final Parcel pc) {
        routeType = pc.readDouble();
        routeNr = pc.readString();
        internRouteNr = pc.readDouble();
        description = pc.readString();

        backgroundColor = pc.readInt();
        foregroundColor = pc.readInt();

        stationId = pc.readInt();
        // Unchecked cast of whatever writeSerializable stored; a null list written out comes back
        // as null.
        identifiers = (ArrayList<String>) pc.readSerializable();

        publicIdentifier = pc.readString();
        direction = pc.readString();

        theoreticalTiming = pc.readString();
        timeDifference = pc.readInt();

        theoreticalTime = pc.readString();
        actualTime = pc.readString();
    }

    public Double getRouteType() {
        return routeType;
    }

    public void setRouteType(final Double routeType) {
        this.routeType = routeType;
    }

    public String getRouteNr() {
        return routeNr;
    }

    public void setRouteNr(final String routeNr) {
        this.routeNr = routeNr;
    }

    public Double getInternRouteNr() {
        return internRouteNr;
    }

    public void setInternRouteNr(final Double internRouteNr) {
        this.internRouteNr = internRouteNr;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(final int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getStationId() {
        return stationId;
    }

    public void setStationId(final int stationId) {
        this.stationId = stationId;
    }

    public ArrayList<String> getIdentifiers() {
        return identifiers;
    }

    public void setIdentifiers(final ArrayList<String> identifiers) {
        this.identifiers = identifiers;
    }

    public String getPublicIdentifier() {
        return publicIdentifier;
    }

    public void setPublicIdentifier(final String publicIdentifier) {
        this.publicIdentifier = publicIdentifier;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    public String getTheoreticalTime() {
        return theoreticalTime;
    }

    public void setTheoreticalTime(final String theoreticalTime) {
        this.theoreticalTime = theoreticalTime;
    }

    public String getActualTime() {
        return actualTime;
    }

    public void setActualTime(final String actualTime) {
        this.actualTime = actualTime;
    }

    public String getTheoreticalTiming() {
        return this.theoreticalTiming;
    }

    public void setTheoreticalTiming(final String theoreticaltiming) {
        this.theoreticalTiming = theoreticaltiming;
    }

    public int getTimeDifference() {
        return timeDifference;
    }

    public void setTimeDifference(final int timeDifference) {
        this.timeDifference = timeDifference;
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeDouble(routeType);
        parcel.writeString(routeNr);
        parcel.writeDouble(internRouteNr);
        parcel.writeString(description);

        parcel.writeInt(backgroundColor);
        parcel.writeInt(foregroundColor);

        parcel.writeInt(stationId);
        parcel.writeSerializable(identifiers);

        parcel.writeString(publicIdentifier);
        parcel.writeString(direction);

        parcel.writeString(theoreticalTiming);
        parcel.writeInt(timeDifference);

        parcel.writeString(theoreticalTime);
        parcel.writeString(actualTime);
    }

    /**
     * Android finds this by its exact name and public static final modifiers when unparcelling a
     * Route.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(final Parcel pc) {
            return new Route(pc);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };
}
