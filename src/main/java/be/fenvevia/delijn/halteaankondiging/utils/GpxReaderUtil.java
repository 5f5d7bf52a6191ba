/*
 * Builds a fixed list of simulated GPS fixes from the bundled GPX resource gentlijn4. The
 * constructor parses the resource once through decodeGPX and stores the result. getLocations
 * returns that same mutable list on every call, so all callers share it.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GpxReaderUtil {

    private Resources resources;
    private List<Location> locations;

    public GpxReaderUtil(Resources resources) {
        this.resources = resources;
        locations = decodeGPX();
    }

    private List<Location> decodeGPX() {

        List<Location> locations = new ArrayList<>();
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        try {

            InputStream in = resources.openRawResource(R.raw.gentlijn4);
            DocumentBuilder dBuilder = domFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            Element rootElement = doc.getDocumentElement();

            // getElementsByTagName finds wpt elements at any depth and returns them in document
            // order, so the points keep the order they have in the file.
            NodeList nodes = rootElement.getElementsByTagName("wpt");

            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();

                // Each wpt must carry lat and lon attributes that hold decimal numbers. A missing
                // attribute or a value that cannot be parsed throws a runtime exception, which is
                // not caught here and escapes the constructor.
                String latitude = attributes.getNamedItem("lat").getTextContent();
                String longitude = attributes.getNamedItem("lon").getTextContent();

                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latitude));
                location.setLongitude(Double.parseDouble(longitude));
                // Accuracy is a random whole number of meters from 0 to 74. With the thresholds in
                // GpsUtil.getGpsStatus, these fixes can come out GOOD, MEDIUM or BAD.
                location.setAccuracy(new Random().nextInt(75));

                locations.add(location);

            }

            in.close();

        } catch (ParserConfigurationException | SAXException | IOException e) {
            // On a parse or read failure the error goes to the application error handler and the
            // list built so far is returned. A parse failure happens before any point is added, so
            // in that case the list is empty.
            ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
        }

        return locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
