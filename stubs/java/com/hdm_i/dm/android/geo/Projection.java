// Stand-in for com.hdm_i.dm.android.geo.Projection (HDM-I map SDK, not served here).
// Converts between the map's projected coordinates and WGS84 longitude/latitude in degrees.
// Understood definitions: "EPSG:4326", "EPSG:3857", "EPSG:326zz"/"EPSG:327zz" (UTM north/south),
// and proj4 strings with +proj=longlat, merc, tmerc or utm and the parameters +lat_0 +lon_0 +k_0
// (or +k) +x_0 +y_0 +zone +south +ellps (WGS84, GRS80) +datum (WGS84, NAD83) +a +b +rf +R +units
// (m, km, ft, us-ft) +to_meter. Datum shifts are not applied. Others throw
// IllegalArgumentException.
package com.hdm_i.dm.android.geo;

import java.util.HashMap;
import java.util.Locale;

public class Projection {

    private static final int LONGLAT = 0, MERC = 1, TMERC = 2;

    private final int mKind;
    private final double mA, mE2;
    private final double mLat0, mLon0, mK0, mX0, mY0, mToMeter;

    /**
     * @param definition The map's source projection, e.g. from its meta info.
     */
    public Projection(String definition) {
        HashMap<String, String> p = parse(definition);
        String proj = p.get("proj");
        if (proj == null) {
            throw new IllegalArgumentException("Unsupported projection: " + definition);
        }

        double a = 6378137.0;
        double rf = 298.257223563;
        String ellps = p.containsKey("ellps") ? p.get("ellps") : p.get("datum");
        if (ellps != null) {
            if (ellps.equalsIgnoreCase("GRS80") || ellps.equalsIgnoreCase("NAD83")) {
                rf = 298.257222101;
            } else if (!ellps.equalsIgnoreCase("WGS84")) {
                throw new IllegalArgumentException("Unsupported ellipsoid: " + definition);
            }
        }
        double f = 1 / rf;
        if (p.containsKey("R")) {
            a = num(p, "R", a);
            f = 0;
        }
        if (p.containsKey("a")) {
            a = num(p, "a", a);
            if (p.containsKey("b")) {
                f = (a - num(p, "b", a)) / a;
            } else if (p.containsKey("rf")) {
                f = 1 / num(p, "rf", rf);
            }
        }
        mA = a;
        mE2 = f * (2 - f);

        double lat0 = num(p, "lat_0", 0);
        double lon0 = num(p, "lon_0", 0);
        double k0 = num(p, "k_0", num(p, "k", 1));
        double x0 = num(p, "x_0", 0);
        double y0 = num(p, "y_0", 0);
        if (proj.equals("longlat") || proj.equals("latlong") || proj.equals("lonlat") || proj.equals("latlon")) {
            mKind = LONGLAT;
        } else if (proj.equals("merc")) {
            mKind = MERC;
        } else if (proj.equals("tmerc")) {
            mKind = TMERC;
        } else if (proj.equals("utm")) {
            mKind = TMERC;
            int zone = (int) num(p, "zone", 0);
            if (zone < 1 || zone > 60) {
                throw new IllegalArgumentException("UTM needs +zone=1..60: " + definition);
            }
            lat0 = 0;
            lon0 = zone * 6 - 183;
            k0 = 0.9996;
            x0 = 500000;
            y0 = p.containsKey("south") ? 10000000 : 0;
        } else {
            throw new IllegalArgumentException("Unsupported projection: " + definition);
        }
        mLat0 = Math.toRadians(lat0);
        mLon0 = Math.toRadians(lon0);
        mK0 = k0;
        mX0 = x0;
        mY0 = y0;

        String units = p.get("units");
        double toMeter = 1;
        if (units != null) {
            if (units.equals("ft")) {
                toMeter = 0.3048;
            } else if (units.equals("us-ft")) {
                toMeter = 1200.0 / 3937.0;
            } else if (units.equals("km")) {
                toMeter = 1000;
            } else if (!units.equals("m")) {
                throw new IllegalArgumentException("Unsupported units: " + definition);
            }
        }
        mToMeter = num(p, "to_meter", toMeter);
    }

    private static HashMap<String, String> parse(String definition) {
        HashMap<String, String> p = new HashMap<>();
        String def = definition == null ? "" : definition.trim();
        if (def.toUpperCase(Locale.US).startsWith("EPSG:")) {
            int code;
            try {
                code = Integer.parseInt(def.substring(5).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unsupported projection: " + definition);
            }
            if (code == 4326) {
                p.put("proj", "longlat");
            } else if (code == 3857 || code == 900913) {
                p.put("proj", "merc");
                p.put("R", "6378137");
            } else if (code > 32600 && code <= 32660) {
                p.put("proj", "utm");
                p.put("zone", String.valueOf(code - 32600));
            } else if (code > 32700 && code <= 32760) {
                p.put("proj", "utm");
                p.put("zone", String.valueOf(code - 32700));
                p.put("south", "");
            }
            return p;
        }
        for (String token : def.split("\\s+")) {
            if (!token.startsWith("+")) {
                continue;
            }
            int eq = token.indexOf('=');
            if (eq < 0) {
                p.put(token.substring(1), "");
            } else {
                p.put(token.substring(1, eq), token.substring(eq + 1));
            }
        }
        return p;
    }

    private static double num(HashMap<String, String> p, String key, double fallback) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad +" + key + "=" + v);
        }
    }

    /**
     * In place: {x, y} in map units becomes {longitude, latitude}.
     */
    public void transformToWGS84(double[] xy) {
        if (mKind == LONGLAT) {
            return;
        }
        double x = (xy[0] * mToMeter - mX0);
        double y = (xy[1] * mToMeter - mY0);
        double[] lonLat = mKind == MERC ? mercInverse(x, y) : tmercInverse(x, y);
        xy[0] = Math.toDegrees(lonLat[0]);
        xy[1] = Math.toDegrees(lonLat[1]);
    }

    /**
     * In place: {longitude, latitude} becomes {x, y} in map units.
     */
    public void transformFromWGS84(double[] lonLat) {
        if (mKind == LONGLAT) {
            return;
        }
        double lon = Math.toRadians(lonLat[0]);
        double lat = Math.toRadians(lonLat[1]);
        double[] xy = mKind == MERC ? mercForward(lon, lat) : tmercForward(lon, lat);
        lonLat[0] = (xy[0] + mX0) / mToMeter;
        lonLat[1] = (xy[1] + mY0) / mToMeter;
    }

    // ---- Mercator ----

    private double[] mercForward(double lon, double lat) {
        double e = Math.sqrt(mE2);
        double sinLat = Math.sin(lat);
        double x = mA * mK0 * (lon - mLon0);
        double y = mA * mK0 * Math.log(Math.tan(Math.PI / 4 + lat / 2)
                * Math.pow((1 - e * sinLat) / (1 + e * sinLat), e / 2));
        return new double[]{x, y};
    }

    private double[] mercInverse(double x, double y) {
        double e = Math.sqrt(mE2);
        double t = Math.exp(-y / (mA * mK0));
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 15; i++) {
            double sinLat = Math.sin(lat);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - e * sinLat) / (1 + e * sinLat), e / 2));
            if (Math.abs(next - lat) < 1e-12) {
                lat = next;
                break;
            }
            lat = next;
        }
        return new double[]{x / (mA * mK0) + mLon0, lat};
    }

    // ---- Transverse Mercator (series expansion, accurate to well under a metre near lon_0) ----

    private double meridianArc(double lat) {
        double e2 = mE2, e4 = e2 * e2, e6 = e4 * e2;
        return mA * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
                - (35 * e6 / 3072) * Math.sin(6 * lat));
    }

    private double[] tmercForward(double lon, double lat) {
        double ep2 = mE2 / (1 - mE2);
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat), tanLat = Math.tan(lat);
        double n = mA / Math.sqrt(1 - mE2 * sinLat * sinLat);
        double t = tanLat * tanLat;
        double c = ep2 * cosLat * cosLat;
        double a = (lon - mLon0) * cosLat;
        double a2 = a * a, a3 = a2 * a, a4 = a3 * a, a5 = a4 * a, a6 = a5 * a;
        double x = mK0 * n * (a + (1 - t + c) * a3 / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a5 / 120);
        double y = mK0 * (meridianArc(lat) - meridianArc(mLat0) + n * tanLat * (a2 / 2
                + (5 - t + 9 * c + 4 * c * c) * a4 / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a6 / 720));
        return new double[]{x, y};
    }

    private double[] tmercInverse(double x, double y) {
        double e2 = mE2, e4 = e2 * e2, e6 = e4 * e2;
        double ep2 = e2 / (1 - e2);
        double m = meridianArc(mLat0) + y / mK0;
        double mu = m / (mA * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double lat1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin1 = Math.sin(lat1), cos1 = Math.cos(lat1), tan1 = Math.tan(lat1);
        double c1 = ep2 * cos1 * cos1;
        double t1 = tan1 * tan1;
        double n1 = mA / Math.sqrt(1 - e2 * sin1 * sin1);
        double r1 = mA * (1 - e2) / Math.pow(1 - e2 * sin1 * sin1, 1.5);
        double d = x / (n1 * mK0);
        double d2 = d * d, d3 = d2 * d, d4 = d3 * d, d5 = d4 * d, d6 = d5 * d;
        double lat = lat1 - (n1 * tan1 / r1) * (d2 / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d4 / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d6 / 720);
        double lon = mLon0 + (d - (1 + 2 * t1 + c1) * d3 / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d5 / 120) / cos1;
        return new double[]{lon, lat};
    }
}
