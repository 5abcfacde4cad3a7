package com.jaltatia.ecobici.util;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the directions service (XML output) for a route between two points and reads its points.
 * The base URL comes from the system property "directions.url".
 */
public class GMapV2Direction {

    private static final String TAG = GMapV2Direction.class.getSimpleName();

    /**
     * GET base?origin=lat,lng&destination=lat,lng&mode=..&key=.. and the XML answer parsed.
     */
    public Document getDocument(LatLng start, LatLng end, String mode, String apiKey) throws Exception {
        String url = System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/xml")
                + "?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&mode=" + URLEncoder.encode(mode, "UTF-8")
                + "&key=" + URLEncoder.encode(apiKey, "UTF-8");
        Log.d(TAG, "getDocument");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The start point of every step plus the end point of the last one. A status other than OK
     * throws.
     */
    public ArrayList<LatLng> getDirection(Document doc) throws Exception {
        String status = doc.getElementsByTagName("status").item(0).getTextContent().trim();
        if (!"OK".equals(status)) {
            throw new Exception("Directions status " + status);
        }

        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            points.add(getLatLng((Element) steps.item(i), "start_location"));
        }
        if (steps.getLength() > 0) {
            points.add(getLatLng((Element) steps.item(steps.getLength() - 1), "end_location"));
        }
        return points;
    }

    private LatLng getLatLng(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        double lat = Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent().trim());
        double lng = Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent().trim());
        return new LatLng(lat, lng);
    }
}
