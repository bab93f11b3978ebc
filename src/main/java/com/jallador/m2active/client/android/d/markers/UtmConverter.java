/*
 * Converts between latitude/longitude in degrees and UTM coordinates, using transverse Mercator
 * series on an ellipsoid set by the static constants. getZone picks the zone number from
 * longitude, applies the Norway and Svalbard exceptions, and appends a latitude band letter. toUtm
 * uses that zone string to project a point into northing and easting. toLatLng reverses the
 * projection, reading the number and letter back out of the same zone string and restoring
 * longitude with getOriginLon.
 */
package com.jallador.m2active.client.android.d.markers;

import com.google.android.gms.maps.model.LatLng;

public class UtmConverter
{
    /**
     * Ellipsoid values shared by both directions; the second eccentricity squared is derived as
     * e²/(1−e²), about 0.0067395 here.
     */
    private static double semiMajorAxis = 6378137;
    private static double eccentricitySquared = 0.00669438;
    private static double secondEccentricitySquared = eccentricitySquared / (1-eccentricitySquared);
    /**
     * Central-meridian scale: toUtm multiplies by it and toLatLng divides by it.
     */
    private static double scaleFactor = 0.9996;

    private static double degToRad = 0.017453292519943295;
    private static double radToDeg = 57.29577951308232;

    /**
     * Returns the UTM zone number followed by its latitude band letter,
     * or the number followed by "invalid" when the latitude is outside the bands.
     */
    public static String getZone(double lat, double lon) {
        // Zones are 6 degrees wide from -180; lat 52.5, lon 13.4 gives (int)(193.4/6)=32, plus 1
        // is 33, with band "U", so "33U".
        int zone = (int) ((lon + 180) / 6) + 1;

        // Special zone for Norway
        if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0)
            zone = 32;

        // special zones for Svalbard
        if (lat >= 72.0 && lat < 84.0) {
            if (lon >= 0.0 && lon < 9.0) zone = 31;
            if (lon >= 9.0 && lon < 21.0) zone = 33;
            if (lon >= 21.0 && lon < 33.0) zone = 35;
            if (lon >= 33.0 && lon < 42.0) zone = 37;
        }

        // Each band spans 8 degrees except X, which includes 84; latitudes above 84 or below -80
        // yield "invalid", and toUtm then throws NumberFormatException when it parses that zone.
        String letter  = 84 >= lat           && lat >= 72  ? "X" :
                          72 > lat           && lat >= 64  ? "W" :
                          64 > lat           && lat >= 56  ? "V" :
                          56 > lat           && lat >= 48  ? "U" :
                          48 > lat           && lat >= 40  ? "T" :
                          40 > lat           && lat >= 32  ? "S" :
                          32 > lat           && lat >= 24  ? "R" :
                          24 > lat           && lat >= 16  ? "Q" :
                          16 > lat           && lat >= 8   ? "P" :
                           8 > lat           && lat >= 0   ? "N" :
                           0 > lat           && lat >= -8  ? "M" :
                          -8 > lat           && lat >= -16 ? "L" :
                          -16 > lat           && lat >= -24 ? "K" :
                          -24 > lat           && lat >= -32 ? "J" :
                          -32 > lat           && lat >= -40 ? "H" :
                          -40 > lat           && lat >= -48 ? "G" :
                          -48 > lat           && lat >= -56 ? "F" :
                          -56 > lat           && lat >= -64 ? "E" :
                          -64 > lat           && lat >= -72 ? "D" :
                          -72 > lat           && lat >= -80 ? "C" :
                        "invalid";

        return "" + zone + letter;
    }

    private static int parseZoneNumber(String zone) {
        // Drops the last character, the band letter, so "33U" gives 33.
        return Integer.valueOf(zone.substring(0, zone.length()-1));
    }

    private static char parseZoneLetter(String zone) {
        return zone.charAt(zone.length()-1);
    }

    public static Object[] toUtm(double lat, double lon)
    {
        // Longitudes of 180 or more are moved back by 360, so 190 becomes -170 and 180 becomes
        // -180; the int cast truncates toward zero, so values below -180 stay unchanged.
        lon = lon - ((int) ((lon + 180) / 360)) * 360.0;

        double latRad = degToRad * lat;
        double lonRad = degToRad * lon;

        double eccSquared = eccentricitySquared;

        String utmZone = getZone(lat, lon);
        double lonOrigin = (parseZoneNumber(utmZone) - 1) * 6 - 180 + 3;  //+3 puts origin in middle of zone
        double lonOriginRad = lonOrigin * degToRad;

        // N is the prime-vertical radius of curvature, T is tan² of latitude, C is cos² of
        // latitude times the second eccentricity squared, and A is the radian offset from the
        // central meridian times cos(lat).
        double N = semiMajorAxis / Math.sqrt(1 - eccSquared * Math.sin(latRad) * Math.sin(latRad));
        double T = Math.tan(latRad) * Math.tan(latRad);
        double C = secondEccentricitySquared * Math.cos(latRad) * Math.cos(latRad);
        double A = Math.cos(latRad) * (lonRad - lonOriginRad);

        // M is the meridian arc length from the equator to lat, a series in eccSquared up to its
        // cube.
        double M =
            semiMajorAxis *
            ((1 - eccSquared / 4 - 3 * eccSquared * eccSquared / 64 - 5 * eccSquared * eccSquared * eccSquared / 256) * latRad -
            (3 * eccSquared / 8 + 3 * eccSquared * eccSquared / 32 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(2 * latRad) +
            (15 * eccSquared * eccSquared / 256 + 45 * eccSquared * eccSquared * eccSquared / 1024) * Math.sin(4 * latRad) -
            (35 * eccSquared * eccSquared * eccSquared / 3072) * Math.sin(6 * latRad));

        // A false easting of 500000 keeps eastings positive on both sides of the central meridian.
        double easting =
            (scaleFactor * N *
            (A + (1 - T + C) * A * A * A / 6 +
            (5 - 18 * T + T * T + 72 * C - 58 * eccSquared) * A * A * A * A * A / 120) +
            500000.0);

        double northing =
            (scaleFactor *
                    (M + N * Math.tan(latRad) *
                    (A * A / 2 +
                    (5 - T + (9 * C) + 4 * C * C) * A * A * A * A / 24 +
                    (61 - 58 * T + T * T + 600 * C - 330 * secondEccentricitySquared) * A * A * A * A * A * A / 720)));

        // Southern latitudes get a 10000000 false northing so northings stay positive.
        if (lat < 0) {
            northing += 10000000.0;
        }

        // Values are autoboxed Doubles in the order northing, easting, then the zone string.
        return new Object[] {northing, easting, utmZone};
    }

    public static LatLng toLatLng(String zone, double easting, double northing) {
        char letter = parseZoneLetter(zone);
        int number = parseZoneNumber(zone);

        // Bands N to X lie north of the equator and C to M south, so comparing the letter with 'N'
        // gives the hemisphere.
        boolean isNorthernHemisphere = letter >= 'N';

        double orig_e = eccentricitySquared;
        double e1 = (1 - Math.sqrt(1 - eccentricitySquared)) / (1 + Math.sqrt(1 - eccentricitySquared));
        // This undoes toUtm's last steps: the southern false northing comes off first, then the
        // scale factor, leaving the meridian arc length.
        double M1 = northing;
        if (!isNorthernHemisphere) {
            M1 -= 10000000.0;
        }
        M1 = M1 / scaleFactor;
        double mu1 = M1 / (semiMajorAxis * (1 - eccentricitySquared / 4 - 3 *
                eccentricitySquared * eccentricitySquared / 64 - 5 * eccentricitySquared
                * eccentricitySquared * eccentricitySquared / 256));
        // phi1 is the footpoint latitude, found from mu1 by a series in e1.
        double phi1 = mu1 + ((3 * e1 / 2 - 27 * e1 * e1 * e1 / 32) * Math.sin(2
                * mu1) + (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32)
                * Math.sin(4 * mu1) + (151 * e1 * e1 * e1 / 96) * Math.sin(6 * mu1));

        double N1 = semiMajorAxis / Math.sqrt(1 - orig_e * Math.sin(phi1)
                * Math.sin(phi1));
        double T1 = Math.tan(phi1) * Math.tan(phi1);
        double C1 = orig_e * Math.cos(phi1) * Math.cos(phi1);
        double R1 = (semiMajorAxis * (1 - eccentricitySquared))
                / Math.pow(1 - orig_e * Math.sin(phi1) * Math.sin(phi1), 1.5);
        // D is the offset from the central meridian, with the false easting removed, in units of
        // the scaled radius N1.
        double D = (easting - 500000.0) / (N1 * scaleFactor);

        double lat = phi1
                - (N1 * Math.tan(phi1) / R1)
                * (D * D / 2 - (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * secondEccentricitySquared)
                * D * D * D * D / 24 + (61 + 91 * T1 + 298 * C1 + 45 * T1 * T1 - 252 * secondEccentricitySquared - 3 * C1 * C1)
                * D * D * D * D * D * D / 720);
        lat = lat * radToDeg;

        double lon = (D - (1 + 2 * T1 + C1) * D * D * D / 6 + (5
                - (2 * C1) + 28 * T1 - (3 * C1 * C1) + 8 * secondEccentricitySquared
                + 24 * T1 * T1)
                * D * D * D * D * D / 120)
                / Math.cos(phi1);
        // The series gives an offset from the central meridian, so the zone's origin is added
        // back, e.g. 15 for zone 33.
        lon = getOriginLon(number) + (lon * radToDeg);

        LatLng latLng = new LatLng(lat, lon);

        return latLng;
    }
    /**
     * Uses the same formula as toUtm's lonOrigin: zone 1 gives -177 and zone 60 gives 177.
     */
    private static double getOriginLon(int zoneNumber){
        // +3 puts origin in middle of zone
        double origin = (zoneNumber-1)*6 - 180 + 3;

        return origin;
    }
}
