// Stand-in for com.hdm_i.dm.android.mapcore.Scene (HDM-I indoor map SDK, not served here).
// Holds the map objects read from the raw-data resource (an SQLite file) and answers lookups on
// them. Materials, fonts and textures are rendering assets and are only kept by name.
//
// Raw data read: table polygons, one row per object or per outline vertex, with columns
// geo_id, level, and optionally x, y (a vertex), a_minX, a_maxX, a_minY, a_maxY (the bounds),
// type, subtype. Rows of one geo_id and level form one object. Their x/y points are taken as the
// outline when there are at least three and they span the given bounds; otherwise the bounds are
// the object's area.
package com.hdm_i.dm.android.mapcore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class Scene {

    private static final String TAG = "Scene";

    /**
     * Scene z of a point standing on a level: level * 10 + 1.
     */
    static float levelToZ(int level) {
        return level * 10 + 1;
    }

    private volatile List<MapObject> mObjects = new ArrayList<>();

    public Scene(AssetsManager assetsManager, RawData rawData, Materials materials, Font font, Textures textures) {
        String path = assetsManager.getResourcePath(rawData.dataName);
        if (path != null) {
            mObjects = load(path);
        } else {
            Log.w(TAG, "No raw data resource " + rawData.dataName);
        }
    }

    private static List<MapObject> load(String path) {
        LinkedHashMap<String, MapObject> objects = new LinkedHashMap<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT * FROM polygons ORDER BY rowid", null);
            int colGeoId = c.getColumnIndexOrThrow("geo_id");
            int colLevel = c.getColumnIndexOrThrow("level");
            int colX = c.getColumnIndex("x");
            int colY = c.getColumnIndex("y");
            int colMinX = c.getColumnIndex("a_minX");
            int colMaxX = c.getColumnIndex("a_maxX");
            int colMinY = c.getColumnIndex("a_minY");
            int colMaxY = c.getColumnIndex("a_maxY");
            int colType = c.getColumnIndex("type");
            int colSubtype = c.getColumnIndex("subtype");
            while (c.moveToNext()) {
                long geoId = c.getLong(colGeoId);
                int level = c.getInt(colLevel);
                String key = geoId + "/" + level;
                MapObject o = objects.get(key);
                if (o == null) {
                    o = new MapObject(geoId, level,
                            colType >= 0 && !c.isNull(colType) ? c.getShort(colType) : -1,
                            colSubtype >= 0 && !c.isNull(colSubtype) ? c.getShort(colSubtype) : 0);
                    objects.put(key, o);
                }
                if (colMinX >= 0 && colMaxX >= 0 && colMinY >= 0 && colMaxY >= 0 && !c.isNull(colMinX)
                        && !c.isNull(colMaxX) && !c.isNull(colMinY) && !c.isNull(colMaxY)) {
                    o.addBounds(c.getFloat(colMinX), c.getFloat(colMaxX), c.getFloat(colMinY), c.getFloat(colMaxY));
                }
                if (colX >= 0 && colY >= 0 && !c.isNull(colX) && !c.isNull(colY)) {
                    o.addVertex(c.getFloat(colX), c.getFloat(colY));
                }
            }
        } catch (SQLiteException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot read map objects from " + path + ": " + e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        ArrayList<MapObject> result = new ArrayList<>();
        for (MapObject o : objects.values()) {
            if (o.finish()) {
                result.add(o);
            }
        }
        Log.i(TAG, result.size() + " map objects loaded");
        return result;
    }

    List<MapObject> getObjects() {
        return mObjects;
    }

    /**
     * All parts of the object with this geo id, on whatever level.
     */
    List<MapObject> findObjects(long geoId) {
        ArrayList<MapObject> found = new ArrayList<>();
        for (MapObject o : mObjects) {
            if (o.geoId == geoId) {
                found.add(o);
            }
        }
        return found;
    }

    /**
     * Casts a vertical ray through the map point (x, y) from above.
     *
     * @return A hit for each object whose area holds the point, in the order of objectsAt; empty
     * when none does.
     */
    public PointInfo[] traceVerticalRay(float x, float y) {
        List<MapObject> objects = objectsAt(mObjects, x, y);
        PointInfo[] hits = new PointInfo[objects.size()];
        for (int i = 0; i < hits.length; i++) {
            MapObject o = objects.get(i);
            hits[i] = new PointInfo(o.geoId, o.level, o.type, levelToZ(o.level));
        }
        return hits;
    }

    /**
     * The objects whose area holds (x, y): the highest level first and, within a level, the
     * smallest first (a room before the building around it).
     */
    static List<MapObject> objectsAt(List<MapObject> objects, float x, float y) {
        ArrayList<MapObject> hits = new ArrayList<>();
        for (MapObject o : objects) {
            if (o.contains(x, y)) {
                hits.add(o);
            }
        }
        Collections.sort(hits, new Comparator<MapObject>() {
            @Override
            public int compare(MapObject a, MapObject b) {
                if (a.level != b.level) {
                    return b.level - a.level;
                }
                return Float.compare(a.area(), b.area());
            }
        });
        return hits;
    }

    public void dispose() {
        mObjects = new ArrayList<>();
    }

    /**
     * One map object on one level.
     */
    static final class MapObject {
        final long geoId;
        final int level;
        final short type;
        final short subtype;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        private boolean mHasBounds;
        private final ArrayList<float[]> mVertices = new ArrayList<>();
        /**
         * The outline, or null when the bounds are the area.
         */
        float[] outlineX, outlineY;

        MapObject(long geoId, int level, short type, short subtype) {
            this.geoId = geoId;
            this.level = level;
            this.type = type;
            this.subtype = subtype;
        }

        void addBounds(float x0, float x1, float y0, float y1) {
            minX = Math.min(minX, Math.min(x0, x1));
            maxX = Math.max(maxX, Math.max(x0, x1));
            minY = Math.min(minY, Math.min(y0, y1));
            maxY = Math.max(maxY, Math.max(y0, y1));
            mHasBounds = true;
        }

        void addVertex(float x, float y) {
            mVertices.add(new float[]{x, y});
        }

        /**
         * @return false if the object has no area at all.
         */
        boolean finish() {
            float vx0 = Float.MAX_VALUE, vx1 = -Float.MAX_VALUE, vy0 = Float.MAX_VALUE, vy1 = -Float.MAX_VALUE;
            for (float[] v : mVertices) {
                vx0 = Math.min(vx0, v[0]);
                vx1 = Math.max(vx1, v[0]);
                vy0 = Math.min(vy0, v[1]);
                vy1 = Math.max(vy1, v[1]);
            }
            boolean outline = mVertices.size() >= 3;
            if (outline && mHasBounds) {
                float eps = 1e-3f * Math.max(1f, Math.max(maxX - minX, maxY - minY));
                outline = Math.abs(vx0 - minX) <= eps && Math.abs(vx1 - maxX) <= eps
                        && Math.abs(vy0 - minY) <= eps && Math.abs(vy1 - maxY) <= eps;
            }
            if (outline) {
                int n = mVertices.size();
                outlineX = new float[n];
                outlineY = new float[n];
                for (int i = 0; i < n; i++) {
                    outlineX[i] = mVertices.get(i)[0];
                    outlineY[i] = mVertices.get(i)[1];
                }
                if (!mHasBounds) {
                    addBounds(vx0, vx1, vy0, vy1);
                }
            }
            mVertices.clear();
            return mHasBounds;
        }

        float area() {
            return (maxX - minX) * (maxY - minY);
        }

        float centerX() {
            return (minX + maxX) / 2;
        }

        float centerY() {
            return (minY + maxY) / 2;
        }

        boolean contains(float x, float y) {
            if (x < minX || x > maxX || y < minY || y > maxY) {
                return false;
            }
            if (outlineX == null) {
                return true;
            }
            // Even-odd rule over the outline's edges.
            boolean inside = false;
            int n = outlineX.length;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                if ((outlineY[i] > y) != (outlineY[j] > y)
                        && x < (outlineX[j] - outlineX[i]) * (y - outlineY[i]) / (outlineY[j] - outlineY[i]) + outlineX[i]) {
                    inside = !inside;
                }
            }
            return inside;
        }
    }

    /**
     * A hit of traceVerticalRay.
     */
    public static class PointInfo {
        private final long mGeoId;
        private final int mLevel;
        private final int mType;
        private final float mZ;

        PointInfo(long geoId, int level, int type, float z) {
            mGeoId = geoId;
            mLevel = level;
            mType = type;
            mZ = z;
        }

        public long getGeoId() {
            return mGeoId;
        }

        public int getLevel() {
            return mLevel;
        }

        public int getType() {
            return mType;
        }

        public float getZ() {
            return mZ;
        }
    }

    /**
     * Raw map data: language, the resource name of the SQLite data, and the extrusion settings.
     */
    public static class RawData {
        final String language;
        final String dataName;
        final String extrudeName;

        public RawData(String language, String dataName, String extrudeName) {
            this.language = language;
            this.dataName = dataName;
            this.extrudeName = extrudeName;
        }
    }

    public static class Materials {
        final String[] materialNames;
        final String typeIconsName;

        public Materials(String[] materialNames, String typeIconsName) {
            this.materialNames = materialNames;
            this.typeIconsName = typeIconsName;
        }
    }

    public static class Font {
        final String fontName;
        final String textureName;

        public Font(String fontName, String textureName) {
            this.fontName = fontName;
            this.textureName = textureName;
        }
    }

    public static class Textures {
        final String iconsName;
        final String textureName;

        public Textures(String iconsName, String textureName) {
            this.iconsName = iconsName;
            this.textureName = textureName;
        }
    }
}
