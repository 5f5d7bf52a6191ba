/*
 * Turns the Gson-decoded response maps into Route and Station objects. Gson decodes JSON numbers
 * as Double, so numeric values are read through toString and Double.parseDouble and narrowed where
 * an int is needed. Optional keys get defaults or stay null. A missing required key throws from
 * toString or a cast.
 */
package be.fenvevia.delijn.halteaankondiging.rest;

import android.graphics.Color;

import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

public class RequestResponseParser {
    private RequestResponseParser() {

    }
    
    public static Route parseRoute(final LinkedTreeMap hashMap) {
        Route route = new Route();
        // A missing halteId gives 0; a decoded value of 1234.0 becomes 1234 after the cast.
        route.setStationId(hashMap.containsKey("halteId") ? (int) Double.parseDouble(hashMap.get("halteId").toString()) : 0);
        // Strips every whitespace run, so " 1 2 " becomes "12"; lijnNr is required.
        route.setRouteNr(hashMap.get("lijnNr").toString().replaceAll("\\s+", ""));
        // The fallback 0 widens to 0.0 and is boxed, keeping routeType non-null for later intValue
        // calls.
        route.setRouteType(hashMap.containsKey("lijnType") ?Double.parseDouble(hashMap.get("lijnType").toString()): 0);
        route.setInternRouteNr(Double.parseDouble(hashMap.get("internLijnNr").toString()));
        // Uses bestemming first, then omschrijving, and otherwise the empty string.
        route.setDescription(hashMap.containsKey("bestemming") ? hashMap.get("bestemming").toString() : (hashMap.containsKey("omschrijving")?hashMap.get("omschrijving").toString():""));

        LinkedTreeMap routeColor = (LinkedTreeMap) hashMap.get("lijnkleur");
        List<Double> backgroundColor = (ArrayList<Double>) routeColor.get("achtergrondkleur");
        List<Double> foregroundColor = (ArrayList<Double>) routeColor.get("voorgrondkleur");
        // Each colour list needs at least three entries in red, green, blue order; [255.0, 0.0,
        // 0.0] becomes opaque red, 0xFFFF0000.
        route.setBackgroundColor(Color.rgb(backgroundColor.get(0).intValue(), backgroundColor.get(1).intValue(), backgroundColor.get(2).intValue()));
        route.setForegroundColor(Color.rgb(foregroundColor.get(0).intValue(), foregroundColor.get(1).intValue(), foregroundColor.get(2).intValue()));

        LinkedTreeMap routeDirection = (LinkedTreeMap) hashMap.get("routeDirection");
        // When routeDirection is present, its publicIdentifier and direction keys are required.
        if (routeDirection != null) {
            route.setIdentifiers((ArrayList<String>) routeDirection.get("identifiers"));
            route.setPublicIdentifier(routeDirection.get("publicIdentifier").toString());
            route.setDirection(routeDirection.get("direction").toString());
        }

        route.setTheoreticalTime(hashMap.containsKey("theoretischeTijd") ? hashMap.get("theoretischeTijd").toString() : null);

        // Without realTimeInfo, actualTime stays null, while theoreticalTime above may still be
        // set.
        if (hashMap.get("realTimeInfo") != null) {
            LinkedTreeMap realTimeInfo = (LinkedTreeMap) hashMap.get("realTimeInfo");
            route.setActualTime(realTimeInfo.get("verwachteTijd").toString());
        }
        return route;

    }

    /**
     * Every key read here is required: stopId and latlong must be nested objects holding id,
     * latitude and longitude.
     */
    public static Station createStation(final LinkedTreeMap hashMap) {
        Station station = new Station();
        station.setStationId(((LinkedTreeMap) hashMap.get("stopId")).get("id").toString());
        station.setName(hashMap.get("naam").toString());
        station.setDisplayName(hashMap.get("displayNaam").toString());
        station.setTimeStamp(hashMap.get("tijdstip").toString());
        LinkedTreeMap latLng = (LinkedTreeMap) hashMap.get("latlong");
        station.setLatitude(Double.parseDouble(latLng.get("latitude").toString()));
        station.setLongitude(Double.parseDouble(latLng.get("longitude").toString()));
        return station;
    }
}
