/*
 * Requests a route between two coordinates from a Directions JSON service and maps the reply onto
 * nested classes: the response holds routes, each route holds legs with a distance and steps, and
 * each step holds an encoded polyline that decodes into LatLng points. getDirections builds the
 * URL from the endpoint property, makes one blocking GET and hands the body to the Jackson mapper
 * set up once in the constructor. A 200 reply whose status is not OK is still returned, so callers
 * check getStatus before reading routes, which stay null when the JSON omits them.
 */
package com.ralnorex.bazar.client.utils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Client of the Directions JSON web service. The endpoint is the system property
 * bazar.directions.url, Google's by default.
 */
public class GoogleDirections {

    public static final String DIRECTIONS_URL_PROPERTY = "bazar.directions.url";
    public static final String DEFAULT_DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    private static final int TIMEOUT_MS = 15000;

    private final ObjectMapper mapper;

    public GoogleDirections() {
        mapper = new ObjectMapper();
        // Ignoring unknown properties lets the mapper skip reply fields these classes do not
        // declare instead of failing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // An unknown status string becomes a null Status rather than a parse error.
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }

    /**
     * Blocking request, not for the main thread. Throws IOException when the service cannot be
     * reached or answers with an HTTP error.
     */
    public DirectionsResponse getDirections(double originLat, double originLng, double destLat, double destLng) throws IOException {
        // The property is read on every call, so changing it redirects the next request.
        String base = System.getProperty(DIRECTIONS_URL_PROPERTY, DEFAULT_DIRECTIONS_URL);
        // Locale.US keeps the decimal point a dot, which a comma locale would blur with the comma
        // between latitude and longitude. & is used when the base already carries a query. For
        // example, 42.5 and 74.6 give origin=42.500000,74.600000.
        String url = String.format(Locale.US, "%s%sorigin=%.6f,%.6f&destination=%.6f,%.6f",
                base, base.contains("?") ? "&" : "?", originLat, originLng, destLat, destLng);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            // getResponseCode sends the request and blocks until the headers arrive or a timeout
            // fails it. Any code but 200 is thrown before the body is read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Directions service answered HTTP " + code);
            }

            InputStream in = connection.getInputStream();
            try {
                // A malformed body raises Jackson's exception, which is an IOException, and the
                // finally blocks still close the stream and the connection.
                return mapper.readValue(in, DirectionsResponse.class);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public enum Status {
        OK,
        NOT_FOUND,
        ZERO_RESULTS,
        MAX_WAYPOINTS_EXCEEDED,
        INVALID_REQUEST,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        UNKNOWN_ERROR
    }

    public static class DirectionsResponse {

        /**
         * Null when the service sends a status this enum does not know.
         */
        private Status status;

        private List<Routes> routes;

        public Status getStatus() {
            return status;
        }

        public List<Routes> getRoutes() {
            return routes;
        }
    }

    public static class Routes {

        private List<Leg> legs;

        public List<Leg> getLegs() {
            return legs;
        }
    }

    public static class Leg {

        private Distance distance;

        private List<Step> steps;

        public Distance getDistance() {
            return distance;
        }

        public List<Step> getSteps() {
            return steps;
        }
    }

    public static class Distance {

        /**
         * Metres.
         */
        private long value;

        private String text;

        public long getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }

    public static class Step {

        private Polyline polyline;

        public Polyline getPolyline() {
            return polyline;
        }
    }

    public static class Polyline {

        private String points;

        public String getPoints() {
            return points;
        }

        /**
         * Decodes the encoded polyline algorithm format (five decimal places).
         */
        @JsonIgnore
        public List<LatLng> getDecodedPoints() {
            List<LatLng> decoded = new ArrayList<LatLng>();
            if (points == null) {
                return decoded;
            }

            int index = 0;
            int length = points.length();
            int lat = 0;
            int lng = 0;

            // Each pass reads one point as two variable-length values, latitude then longitude.
            // Each value is a delta added to running totals that start at zero.
            while (index < length) {
                int[] delta = new int[2];
                for (int i = 0; i < 2; i++) {
                    int shift = 0;
                    int result = 0;
                    int b;
                    do {
                        // A string that ends inside a value throws instead of returning a partial
                        // list. This includes a point that has a latitude but no longitude.
                        if (index >= length) {
                            throw new IllegalArgumentException("Truncated polyline");
                        }
                        // Subtracting 63 leaves six bits. The low five are data, placed least
                        // significant chunk first, and 0x20 means another chunk follows.
                        b = points.charAt(index++) - 63;
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                    } while (b >= 0x20);
                    // The low bit carries the sign. For example, "A@" gives 2, hence +1, for
                    // latitude and 1, hence ~0 = -1, for longitude, so the point is (0.00001,
                    // -0.00001).
                    delta[i] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                }
                lat += delta[0];
                lng += delta[1];
                decoded.add(new LatLng(lat / 1e5, lng / 1e5));
            }

            return decoded;
        }
    }

    public static class LatLng {

        private final double lat;

        private final double lng;

        public LatLng(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
