/*
 * Computes the point reached on the WGS84 ellipsoid from a start latitude and longitude, an
 * azimuth and a distance, using Vincenty's direct formula. It first maps the start onto the
 * auxiliary sphere through the reduced latitude. It then iterates the arc length sigma until it
 * stops changing, and finally converts back to latitude and to a longitude offset from lonIni. The
 * result is a new Location with only latitude and longitude set, both in degrees.
 */
package com.solvalix.util;

import android.location.Location;

public class GeoUtils {
    // Vincenty's direct formula: the point reached from a start point (degrees)
    // along the given azimuth (degrees) after the given distance (metres)
    public static Location destination(double latIni, double lonIni, double azimuth, int distance)
    {
        /** Parameters */
        final double a = 6378137.;
        // Semi-minor axis in metres, derived from a and f.
        final double b = 6356752.314245179;
        final double f = 1/298.257223563; // WGS84
        double lat = latIni*Math.PI / 180;
        double alpha = azimuth*Math.PI / 180;
        double s = distance;

        double sinAlpha = Math.sin(alpha);
        double cosAlpha = Math.cos(alpha);

        // tanU is the tangent of the reduced latitude. cosU and sinU follow from it without
        // computing U itself.
        double tanU = (1-f) * Math.tan(lat);
        double cosU = 1 / Math.sqrt((1 + tanU*tanU));
        double sinU = tanU*cosU;
        // sigma1 is the angular distance on the auxiliary sphere from the equator to the start
        // point.
        double sigma1 = Math.atan2(tanU, cosAlpha);
        double sinAlphaIni = cosU * sinAlpha;
        double sin2Alpha = sinAlphaIni*sinAlphaIni;
        double cos2Alpha = 1 - sin2Alpha;
        // This is u², the eccentricity term that scales the series coefficients A and B below.
        double uu = cos2Alpha * (a*a - b*b) / (b*b);
        double A = 1 + uu/16384. * (4096 + uu*(-768 + uu*(320 - 175*uu)));
        double B = uu/1024. * (256 + uu*(-128 + uu*(74 - 47*uu)));

        //Calculating sigma
        double sigma = s / (b*A),sigmap;
        double sinSigma, cosSigma;
        double sigmaOld = 0.;
        double iter = 0;
        double max = 100.;
        // The loop stops once sigma changes by less than 1e-13 radians. Since iter must stay at or
        // below 101, it also stops after at most 102 passes.
        do {
            cosSigma = Math.cos(2*sigma1 + sigma);
            double cos2SigmaM = cosSigma*cosSigma;
            sinSigma = Math.sin(sigma);
            sigmaOld = sigma;
            double deltaSigma = B*sinSigma*( cosSigma + B/4*(Math.cos(sigma)*(-1+2*cos2SigmaM)
                    - B/6*cosSigma*(-3+4*sinSigma*sinSigma) * (-3+4*cos2SigmaM) ));

            sigma = s / (b*A) + deltaSigma;
            sigmap = Math.abs(sigma-sigmaOld);
            iter++;
        } while(sigmap >= 1.e-13  && iter <= max + 1);

        double cosDeltaSigma = Math.cos(2*sigma1 + sigma);
        double sinSigmaCurr = Math.sin(sigma);
        double cosSigmaCurr = Math.cos(sigma);


        double co = sinU*sinSigmaCurr-cosU*cosSigmaCurr*cosAlpha;
        double phiCurr = Math.atan2( sinU*cosSigmaCurr + cosU*sinSigmaCurr*cosAlpha,
                Math.sqrt(sin2Alpha + co*co)  * (1-f));
        double numerator = sinSigmaCurr*sinAlpha;

        double denominator = cosU*cosSigmaCurr - sinU*sinSigmaCurr*cosAlpha;
        double lambda = Math.atan2(numerator, denominator);
        double C = f/16 * cos2Alpha*(4+f*(4-3*cos2Alpha));
        // L is the longitude difference on the ellipsoid: lambda on the sphere corrected by the C
        // series term.
        double L = lambda - (1-C) * f * sinAlphaIni *
                (sigma + C*sinSigmaCurr*(cosDeltaSigma+C*cosSigmaCurr*(-1+2*cosDeltaSigma*cosDeltaSigma)));
        Location loc2 = new Location("gps");
        loc2.setLatitude(((phiCurr*180/Math.PI)));
        // The longitude is lonIni plus the offset, with no wrapping into a fixed range.
        loc2.setLongitude((lonIni+L*180/Math.PI));
        return loc2;
    }
}
