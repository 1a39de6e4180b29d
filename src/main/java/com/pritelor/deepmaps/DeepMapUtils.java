/*
 * Converts positions between WGS84 latitude/longitude, the map's projected x/y, and router points
 * with an integer floor. The projection is read from the database on first use and cached in a
 * static field shared by every conversion.
 */
package com.pritelor.deepmaps;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.hdm_i.dm.android.geo.Projection;
import com.hdm_i.dm.android.mapcore.MapView.Vec2;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.hdm_i.dm.android.mapcore.Scene.PointInfo;
import com.hdm_i.dm.android.routing.Router.Point;
import com.selbero.azimov.model.Database;

public class DeepMapUtils
{
  private static Projection PROJECTION = null;

  private static Projection getProjection()
  {
    if (PROJECTION == null) {
      Cursor cursor = Database.getDB().query("Select sourceprojection from mapmetainfo");

      // Each row replaces the last, so the projection from the last row wins. With no rows the
      // field stays null and is queried again on the next call.
      while (cursor.moveToNext()) {
        PROJECTION = new Projection(cursor.getString(0));
      }

      cursor.close();
    }

    return PROJECTION;
  }

  public static LatLng transformToWGS84(Vec2 ft)
  {

    double[] d = new double[2];
    d[0] = ft.getX();
    d[1] = ft.getY();

    getProjection().transformToWGS84(d);
    // The projection works on x as longitude and y as latitude, so d[1] becomes the latitude. The
    // float cast keeps about seven significant digits.
    LatLng latlng = new LatLng((float) d[1], (float) d[0]);

    return latlng;
  }

  public static Vec2 transformFromWGS84(LatLng latlng)
  {
    Vec2 fromPoint = new Vec2((float) latlng.longitude, (float) latlng.latitude);

    return transformFromWGS84(fromPoint);
  }

  public static Vec2 transformFromWGS84(Vec2 fromPoint)
  {
    double[] d = new double[2];
    d[0] = fromPoint.getX();
    d[1] = fromPoint.getY();

    getProjection().transformFromWGS84(d);
    fromPoint = new Vec2((float) d[0], (float) d[1]);

    return fromPoint;
  }

  public static Point toRouterPoint(Vec3 p)
  {
    // Scene z is floor*10 plus a small offset, and dividing with rounding down drops the offset: z 32 gives
    // floor 3. toVec3 maps floor 3 back to 32.
    Point rp = new Point(p.getX(), p.getY(), (int) Math.floor(((int) p.getZ()) / 10.0));
    return rp;
  }

  public static Vec3 toVec3(Point rp)
  {
    Vec3 p = new Vec3((float) rp.getX(), (float) rp.getY(), rp.getFloor() * 10 + 2);
    return p;
  }

  public static Vec3 convertLatLng(LatLngLevel gpsLocation, MapView mMapView)
  {
    // A latitude of Float.MAX_VALUE marks a position without a fix, and the method then returns
    // null.
    if (gpsLocation.latitude != Float.MAX_VALUE) {

      Vec2 pos2d = transformFromWGS84(new Vec2(gpsLocation.longitude, gpsLocation.latitude));
      float posZ = -1;

      if (mMapView != null) {
        PointInfo[] pointInfo = mMapView.getScene().traceVerticalRay(pos2d.getX(), pos2d.getY());
        if (pointInfo != null && pointInfo.length > 0) {
          posZ = pointInfo[0].getZ();
        }
      }

      // -1 means the map gave no height, either because there is no map view or because the ray
      // hit nothing. The level then gives z; for example, level 2 gives 21.
      if (posZ == -1) {
        posZ = gpsLocation.level * 10 + 1;
      }

      return new Vec3(pos2d, posZ);
    }
    else {
      return null;
    }
  }

}
