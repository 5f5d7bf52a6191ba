/*
 * Builds the untyped request bodies that NetworkService posts, one static method per endpoint.
 * Each method nests HashMaps to mirror the JSON object tree the service expects and returns a
 * fresh map per call. The routes and route-details bodies stamp the current time through the
 * shared DATE_FORMAT, so every body carries the moment it was built.
 */
package be.fenvevia.delijn.halteaankondiging.rest;

import android.location.Location;

import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RequestBodyBuilder {
    /**
     * Only static builders are exposed, so instances are never needed.
     */
    private RequestBodyBuilder() {

    }

    /**
     * Locale.ENGLISH keeps digits and symbols independent of the device locale. The milliseconds
     * are padded to seven fractional digits, and Z appends the numeric zone offset, e.g. +0100.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'Z", Locale.ENGLISH);

    /**
     * Wraps the location as startPunt, then Item, then latitude and longitude, giving two levels
     * of nested objects; location must be non-null. Each boolean or count is paired with a
     * matching Specified flag, for example maxAantalHaltes 8 with its flag set to true.
     */
    public static HashMap buildRoutesRequestBody(final Location location) {
        HashMap doorkomst = new HashMap();
        doorkomst.put("haltesDoorkomstLijnInclusief", false);
        doorkomst.put("minInToekomst", 10);
        doorkomst.put("minInVerleden", 45);

        HashMap startPointItem = new HashMap();
        startPointItem.put("latitude", location.getLatitude());
        startPointItem.put("longitude", location.getLongitude());

        HashMap startPoint = new HashMap();
        startPoint.put("Item", startPointItem);

        HashMap body = new HashMap();
        body.put("datum", DATE_FORMAT.format(new Date()));
        body.put("doorkomstenInclusief", false);
        body.put("doorkomstenInclusiefSpecified", false);
        body.put("haltesDoorkomstLijn", doorkomst);
        body.put("maxAantalHaltes", 8);
        body.put("maxAantalHaltesSpecified", true);
        body.put("startPunt", startPoint);

        return body;
    }

    /**
     * Calls intValue on getInternRouteNr and getRouteType, so both must be non-null. The
     * truncation makes Gson-decoded values such as 1234.0 go out as 1234. Direction fields are
     * copied as stored and are null when the route was parsed without a routeDirection.
     */
    public static HashMap buildRouteDetailsRequestBody(final Route route) {
        HashMap item = new HashMap();
        item.put("id", route.getStationId());

        HashMap startPoint = new HashMap();
        startPoint.put("Item", item);

        HashMap stationsDoorkomst = new HashMap();
        stationsDoorkomst.put("minInToekomst", 60);
        stationsDoorkomst.put("minInVerleden", 60);
        stationsDoorkomst.put("haltesDoorkomstLijnInclusief", true);
        stationsDoorkomst.put("InternLijnNr", route.getInternRouteNr().intValue());

        HashMap routeDirection = new HashMap();
        routeDirection.put("publicIdentifier", route.getPublicIdentifier());
        // The route's own list reference goes into the body as is, without a copy.
        routeDirection.put("identifiers", route.getIdentifiers());
        routeDirection.put("direction", route.getDirection());

        HashMap doorkomst = new HashMap();
        doorkomst.put("lijnNr", route.getRouteNr());
        doorkomst.put("internLijnNr", route.getInternRouteNr().intValue());
        doorkomst.put("lijnType", route.getRouteType().intValue());
        doorkomst.put("halteId", route.getStationId());
        doorkomst.put("routeDirection", routeDirection);

        HashMap body = new HashMap();
        body.put("doorkomstenInclusief", true);
        body.put("startPunt", startPoint);
        body.put("maxAantalHaltes", 8);
        body.put("haltesDoorkomstLijn", stationsDoorkomst);
        body.put("doorkomstLijn", doorkomst);
        body.put("doorkomstenInclusiefSpecified", true);
        body.put("maxAantalHaltesSpecified", true);
        body.put("datum", DATE_FORMAT.format(new Date()));

        return body;
    }

    /**
     * Just the station id wrapped as an object under halteId, with no date or limits.
     */
    public static HashMap buildConnectionsRequestBody(final Station station) {
        HashMap stationId = new HashMap();
        stationId.put("id", station.getStationId());

        HashMap body = new HashMap();
        body.put("halteId", stationId);

        return body;
    }
}
