/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on this machine that
 * answers the app's three POSTs (/lijnen, /haltesVoorLijn, /realtimeinfo) from its own network data
 * in network.json beside it, computed from each request and the clock. Tests and the start command
 * run it in-process.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStandIn {

    /** Stops farther than this from the asked point are not within walking distance. */
    private static final double WALKING_DISTANCE = 1000;
    private static final String[] DIRECTIONS = {"HEEN", "TERUG"};
    private static final DateTimeFormatter STOP_TIME = DateTimeFormatter.ofPattern("'0001-01-01T'HH:mm:ssxx");
    private static final DateTimeFormatter DEPARTURE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    static class Stop {
        String naam;
        String displayNaam;
        double lat;
        double lon;
    }

    static class Line {
        String lijnNr;
        int internLijnNr;
        int lijnType;
        int[] achtergrondkleur;
        int[] voorgrondkleur;
        List<String> haltes;
        int[] minuten;
        int frequentie;
        String eerste;
        String laatste;
        int vertraging;
    }

    static class Network {
        Map<String, Stop> stops;
        List<Line> lines;
    }

    /** A line in one direction: its stops in riding order and the minutes from its first stop. */
    private static class Course {
        final Line line;
        final String direction;
        final List<String> stops = new ArrayList<>();
        final int[] minutes;

        Course(Line line, String direction) {
            this.line = line;
            this.direction = direction;
            int count = line.haltes.size();
            minutes = new int[count];
            boolean back = direction.equals("TERUG");
            for (int i = 0; i < count; i++) {
                int source = back ? count - 1 - i : i;
                stops.add(line.haltes.get(source));
                minutes[i] = back ? line.minuten[count - 1] - line.minuten[source] : line.minuten[source];
            }
        }

        /** The departures from the first stop today and tomorrow, in order. */
        List<LocalDateTime> trips(LocalDate today) {
            List<LocalDateTime> trips = new ArrayList<>();
            int last = LocalTime.parse(line.laatste).toSecondOfDay() / 60;
            for (LocalDate day = today; !day.isAfter(today.plusDays(1)); day = day.plusDays(1)) {
                for (int minute = LocalTime.parse(line.eerste).toSecondOfDay() / 60; minute <= last; minute += line.frequentie) {
                    trips.add(day.atStartOfDay().plusMinutes(minute));
                }
            }
            return trips;
        }
    }

    private final Network network;
    private final List<Course> courses = new ArrayList<>();
    private final HttpServer server;
    private final Gson gson = new Gson();

    private BackendStandIn(int port) throws IOException {
        try (Reader reader = new InputStreamReader(BackendStandIn.class.getResourceAsStream("network.json"), StandardCharsets.UTF_8)) {
            network = gson.fromJson(reader, Network.class);
        }
        for (Line line : network.lines) {
            for (String direction : DIRECTIONS) {
                courses.add(new Course(line, direction));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nancy/lijnen", new Handler() {
            @Override
            Object answer(JsonObject body) {
                return routes(body);
            }
        });
        server.createContext("/nancy/haltesVoorLijn", new Handler() {
            @Override
            Object answer(JsonObject body) {
                return stationsForRoute(body);
            }
        });
        server.createContext("/nancy/realtimeinfo", new Handler() {
            @Override
            Object answer(JsonObject body) {
                return connections(body);
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1 at the given port. */
    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers 400 to a body it can't read, 404 to a stop or line it doesn't know. */
    private abstract class Handler implements HttpHandler {

        abstract Object answer(JsonObject body);

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            int status = 200;
            Object answer;
            if (!exchange.getRequestMethod().equals("POST")) {
                status = 405;
                answer = Collections.singletonMap("fout", "POST verwacht");
            } else {
                try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    answer = answer(new JsonParser().parse(reader).getAsJsonObject());
                } catch (RuntimeException e) {
                    status = 400;
                    answer = Collections.singletonMap("fout", "Onleesbare vraag: " + e);
                }
                if (answer == null) {
                    status = 404;
                    answer = Collections.singletonMap("fout", "Onbekende halte of lijn");
                }
            }
            byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** One entry for each line and direction leaving the nearest stops around startPunt. */
    private Object routes(JsonObject body) {
        JsonObject point = body.getAsJsonObject("startPunt").getAsJsonObject("Item");
        double latitude = point.get("latitude").getAsDouble();
        double longitude = point.get("longitude").getAsDouble();
        int maxStops = body.get("maxAantalHaltes").getAsInt();

        List<String> nearby = new ArrayList<>();
        for (Map.Entry<String, Stop> stop : network.stops.entrySet()) {
            if (distance(latitude, longitude, stop.getValue()) <= WALKING_DISTANCE) {
                nearby.add(stop.getKey());
            }
        }
        nearby.sort((a, b) -> Double.compare(distance(latitude, longitude, network.stops.get(a)),
                distance(latitude, longitude, network.stops.get(b))));

        List<Object> routes = new ArrayList<>();
        List<Course> listed = new ArrayList<>();
        for (String stopId : nearby.subList(0, Math.min(maxStops, nearby.size()))) {
            for (Course course : courses) {
                if (!listed.contains(course) && leaves(course, stopId)) {
                    listed.add(course);
                    routes.add(route(course, stopId));
                }
            }
        }
        return Collections.singletonMap("Lijnen", routes);
    }

    /** The stops of the asked line and direction, timed by the next trip that passes halteId, today or tomorrow. */
    private Object stationsForRoute(JsonObject body) {
        JsonObject asked = body.getAsJsonObject("doorkomstLijn");
        String stopId = asked.get("halteId").getAsString();
        String direction = asked.getAsJsonObject("routeDirection").get("direction").getAsString();
        Course course = null;
        for (Course candidate : courses) {
            if (candidate.line.internLijnNr == asked.get("internLijnNr").getAsInt() && candidate.direction.equals(direction)
                    && candidate.stops.contains(stopId)) {
                course = candidate;
            }
        }
        if (course == null) {
            return null;
        }

        LocalDateTime now = LocalDateTime.now();
        int atStop = course.minutes[course.stops.indexOf(stopId)];
        LocalDateTime start = null;
        for (LocalDateTime trip : course.trips(now.toLocalDate())) {
            if (start == null && !trip.plusMinutes(atStop).isBefore(now)) {
                start = trip;
            }
        }

        List<Object> stations = new ArrayList<>();
        for (int i = 0; i < course.stops.size(); i++) {
            Stop stop = network.stops.get(course.stops.get(i));
            Map<String, Object> station = new LinkedHashMap<>();
            station.put("stopId", Collections.singletonMap("id", course.stops.get(i)));
            station.put("naam", stop.naam);
            station.put("displayNaam", stop.displayNaam);
            Map<String, Object> latLong = new LinkedHashMap<>();
            latLong.put("latitude", stop.lat);
            latLong.put("longitude", stop.lon);
            station.put("latlong", latLong);
            station.put("tijdstip", zoned(start.plusMinutes(course.minutes[i])).format(STOP_TIME));
            stations.add(station);
        }
        return Collections.singletonMap("Haltes", stations);
    }

    /** The departures from halteId in the coming hour, with the expected time where there is a delay. */
    private Object connections(JsonObject body) {
        String stopId = body.getAsJsonObject("halteId").get("id").getAsString();
        if (!network.stops.containsKey(stopId)) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        List<Object> departures = new ArrayList<>();
        for (Course course : courses) {
            if (!leaves(course, stopId)) {
                continue;
            }
            int atStop = course.minutes[course.stops.indexOf(stopId)];
            for (LocalDateTime trip : course.trips(now.toLocalDate())) {
                LocalDateTime departure = trip.plusMinutes(atStop);
                if (!departure.isBefore(now) && departure.isBefore(now.plusHours(1))) {
                    Map<String, Object> route = route(course, stopId);
                    route.put("theoretischeTijd", zoned(departure).format(DEPARTURE_TIME));
                    if (course.line.vertraging != 0) {
                        route.put("realTimeInfo", Collections.singletonMap("verwachteTijd",
                                zoned(departure.plusMinutes(course.line.vertraging)).format(DEPARTURE_TIME)));
                    }
                    departures.add(route);
                }
            }
        }
        return Collections.singletonMap("RealTimeLijnen",
                Collections.singletonList(Collections.singletonMap("realTimeLijn", departures)));
    }

    private Map<String, Object> route(Course course, String stopId) {
        Line line = course.line;
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("halteId", stopId);
        route.put("lijnNr", line.lijnNr);
        route.put("lijnType", line.lijnType);
        route.put("internLijnNr", line.internLijnNr);
        route.put("bestemming", network.stops.get(course.stops.get(course.stops.size() - 1)).naam);
        Map<String, Object> colour = new LinkedHashMap<>();
        colour.put("achtergrondkleur", line.achtergrondkleur);
        colour.put("voorgrondkleur", line.voorgrondkleur);
        route.put("lijnkleur", colour);
        Map<String, Object> direction = new LinkedHashMap<>();
        direction.put("identifiers", Collections.singletonList(line.internLijnNr + "-" + course.direction));
        direction.put("publicIdentifier", line.lijnNr.trim());
        direction.put("direction", course.direction);
        route.put("routeDirection", direction);
        return route;
    }

    /** A course leaves a stop that it serves, unless the stop is its terminus. */
    private static boolean leaves(Course course, String stopId) {
        int index = course.stops.indexOf(stopId);
        return index >= 0 && index < course.stops.size() - 1;
    }

    private static java.time.ZonedDateTime zoned(LocalDateTime time) {
        return time.atZone(ZoneId.systemDefault());
    }

    private static double distance(double latitude, double longitude, Stop stop) {
        double dLat = Math.toRadians(stop.lat - latitude);
        double dLon = Math.toRadians(stop.lon - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(stop.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
