/*
 * Hands single JSON entries to RequestResponseParser.parseRoute and checks the resulting Route
 * fields. Gson first turns each entry into a LinkedTreeMap, which is what the parser reads. COLOUR
 * is added to every entry, so each one carries colour data. The tests cover a full entry, the
 * defaults for missing keys and a numeric stop id.
 */
package be.fenvevia.delijn.halteaankondiging;

import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.rest.RequestResponseParser;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RequestResponseParserTest {

    private static final String COLOUR = "\"lijnkleur\": {\"achtergrondkleur\": [1, 2, 3], \"voorgrondkleur\": [4, 5, 6]}";

    private static Route parse(String json) {
        // Gson maps JSON numbers in a LinkedTreeMap to Double, so halteId reaches the parser as a
        // Double in numericStopIdIsRead and as a String elsewhere.
        return RequestResponseParser.parseRoute(new Gson().fromJson(json, LinkedTreeMap.class));
    }

    @Test
    public void fullEntry() {
        Route route = parse("{\"halteId\": \"101\", \"lijnNr\": \" 12 A\", \"lijnType\": 1, \"internLijnNr\": 1012, "
                + "\"bestemming\": \"Zuid\", \"omschrijving\": \"Zuid via Rabot\", " + COLOUR + ", "
                + "\"routeDirection\": {\"identifiers\": [\"x\"], \"publicIdentifier\": \"12\", \"direction\": \"HEEN\"}, "
                + "\"theoretischeTijd\": \"t\", \"realTimeInfo\": {\"verwachteTijd\": \"v\"}}");
        assertEquals(101, route.getStationId());
        // Spaces are removed from the line number: " 12 A" becomes "12A".
        assertEquals("12A", route.getRouteNr());
        // When bestemming is present it is the description, even though omschrijving is also
        // given.
        assertEquals("Zuid", route.getDescription());
        // The direction comes from routeDirection.direction.
        assertEquals("HEEN", route.getDirection());
        // The actual time comes from realTimeInfo.verwachteTijd.
        assertEquals("v", route.getActualTime());
    }

    @Test
    public void missingPartsGiveTheirDefaults() {
        Route route = parse("{\"lijnNr\": \"5\", \"internLijnNr\": 1005, \"omschrijving\": \"Rabot\", " + COLOUR + "}");
        // Without halteId the stop id is 0; without lijnType the type is 0.0.
        assertEquals(0, route.getStationId());
        assertEquals(0.0, route.getRouteType(), 0);
        // Without bestemming, omschrijving becomes the description.
        assertEquals("Rabot", route.getDescription());
        assertNull(route.getIdentifiers());
        assertNull(route.getDirection());
        assertNull(route.getTheoreticalTime());
        assertNull(route.getActualTime());
        // With neither key, the description is an empty string, not null.
        assertEquals("", parse("{\"lijnNr\": \"5\", \"internLijnNr\": 1005, " + COLOUR + "}").getDescription());
    }

    @Test
    public void numericStopIdIsRead() {
        assertEquals(101, parse("{\"halteId\": 101, \"lijnNr\": \"5\", \"internLijnNr\": 1005, " + COLOUR + "}").getStationId());
    }
}
