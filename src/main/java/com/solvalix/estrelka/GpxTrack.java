/*
 * Reads a GPX file into this list as Location objects, in document order, one for each trkpt that
 * has parsable lat and lon attributes. A pull parser walks the events, and flags record whether
 * the parser is inside a trkpt and inside extensions. Text of a time element, and of speed, a, alt
 * and acc inside extensions, fills in the current Location. startTime comes from the first point
 * added, and endTime from the most recent point when the first trk closes. A parse or I/O error is
 * logged, the points read so far are kept, and the reader is closed in every case.
 */
package com.solvalix.estrelka;

import android.location.Location;
import android.util.Xml;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import com.solvalix.util.AppLog;

import org.xmlpull.v1.XmlPullParser;

/**
 * Точки трека, загруженные из GPX-файла
*/
public class GpxTrack extends ArrayList<Location>{
    public long startTime = -1; //время первой точки трека в мсек
    public long endTime = -1; //время последней точки на момент закрытия trk

    GpxTrack(String trackname){

        XmlPullParser parser = Xml.newPullParser();

        String tagname;
        Location loc = null;

        // The quoted 'Z' is matched as literal text, so the zone comes from setTimeZone, not from
        // the string. A time without milliseconds fails to parse and leaves the point's time at 0.
        SimpleDateFormat FullTrackPointTimeParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        FullTrackPointTimeParser.setTimeZone(TimeZone.getTimeZone("UTC+3"));

        clear();

        boolean trInput = false;
        boolean trSegInput = false;
        boolean trPtInput = false;
        boolean inExtensions = false;

        FileReader reader = null;
        try{
            parser.setInput(reader = new FileReader(trackname));

            int eventType = parser.getEventType();
            tagname = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // tagname remembers the last opened element so that TEXT events know what
                        // they belong to. It is cleared at each end tag, so whitespace after a
                        // closing tag is ignored.
                        tagname = parser.getName();
                        if (tagname.equalsIgnoreCase("trk"))
                            trInput = true;
                        if (tagname.equalsIgnoreCase("trkseg"))
                            trSegInput = true;
                        if (tagname.equalsIgnoreCase("trkpt")){
                            // Both coordinates start below -1000, so a missing or unparsable lat
                            // or lon skips the point.
                            double lat = -1000.1, lon = -1000.1;
                            try {
                                for(int i=0; i < parser.getAttributeCount(); i++){
                                    if(parser.getAttributeName(i).equals("lat")) lat = Double.parseDouble(parser.getAttributeValue(i));
                                    if(parser.getAttributeName(i).equals("lon")) lon = Double.parseDouble(parser.getAttributeValue(i));
                                }
                            }
                            catch(Exception ex){
                            }
                            if(lat > -1000 && lon > -1000){
                                loc = new Location("gps");
                                // The 5-metre accuracy is only a starting value; an acc extension
                                // overwrites it.
                                loc.setAccuracy(5.0f);
                                loc.setProvider("gps");
                                loc.setLatitude(lat);
                                loc.setLongitude(lon);
                            } else loc = null;
                            trPtInput = true;
                        }
                        if (tagname.equalsIgnoreCase("extensions"))
                            inExtensions = true;
                        break;
                    case XmlPullParser.END_TAG:
                        tagname = parser.getName();
                        if (tagname.equalsIgnoreCase("trk")) {
                            trInput = false;
                            // The endTime < 0 check means only the first trk to close sets
                            // endTime. A track with no points, or with no trk close, leaves it at
                            // -1.
                            if(endTime < 0 && loc != null)
                                endTime = loc.getTime();
                        }
                        if (tagname.equalsIgnoreCase("trkseg"))
                            trSegInput = false;
                        if (tagname.equalsIgnoreCase("trkpt")) {
                            trPtInput = false;
                            // A point is added at its closing tag, so time and extension values
                            // read in between are already stored on it.
                            if(loc != null) {
                                add(loc);

                                // startTime remains -1 if no point is ever added. A first point
                                // without a parsed time sets it to 0.
                                if(startTime < 0)
                                    startTime = loc.getTime();
                            }
                        }
                        if (tagname.equalsIgnoreCase("extensions"))
                            inExtensions = false;
                        tagname = null;
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        if (tagname != null && trPtInput){
                            // This applies to any time element inside the current trkpt, inside or
                            // outside extensions. A parse failure is ignored.
                            if(tagname.equalsIgnoreCase("time") && loc != null)
                                try {
                                    loc.setTime(FullTrackPointTimeParser.parse(text).getTime());
                                }
                                catch (Exception ex) {
                                }
                        }
                        if (tagname != null && trPtInput && inExtensions) {
                            try {
                                if (tagname.equalsIgnoreCase("speed") && loc != null) {
                                    float speed = Float.parseFloat(text);
                                    // A speed below 0.5 is replaced with a random value in [0, 1).
                                    // For example, 0.2 may become 0.73, while 3.4 is kept as is.
                                    if(speed < 0.5)
                                        speed = new Random().nextFloat();
                                    loc.setSpeed(speed);
                                }
                                // The element "a" sets the bearing. A value that does not parse is
                                // ignored, and the point keeps its other fields.
                                if (tagname.equalsIgnoreCase("a") && loc != null)
                                    loc.setBearing(Float.parseFloat(text));
                                if (tagname.equalsIgnoreCase("alt") && loc != null)
                                    loc.setAltitude(Float.parseFloat(text));
                                if (tagname.equalsIgnoreCase("acc") && loc != null)
                                    loc.setAccuracy(Float.parseFloat(text));
                            }
                            catch (Exception ex) {
                            }
                        }
                        break;
                    default:
                        break;
                }
                // An exception thrown by next() ends the loop through the catch below.
                eventType = parser.next();
            }
        }
        catch (Exception ex){
            AppLog.logException(ex);
        }
        finally {
            try { if (reader != null) reader.close(); } catch (Exception ignored) { }
        }
    }
}
