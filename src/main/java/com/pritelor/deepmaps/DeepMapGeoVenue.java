package com.pritelor.deepmaps;

import com.google.android.gms.maps.model.LatLng;
import com.hdm_i.dm.android.mapcore.MapView.Vec2;
import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.selbero.azimov.util.DeepMapSettings;

public class DeepMapGeoVenue extends DeepVenue
{
  public static long ID = Long.MAX_VALUE;

  public DeepMapGeoVenue(LatLng latlng)
  {
    super(ID, null);
    this.latlng = latlng;
    Vec2 ft = DeepMapUtils.transformFromWGS84(latlng);
    // z is floor times 10, the same scale toRouterPoint divides back into a floor.
    this.point = new Vec3(ft, DeepMapSettings.getInstance().getGroundFloor() * 10);
    name = "GPS Location";
  }

  @Override
  public boolean isValid()
  {
    // Float.MAX_VALUE in both coordinates marks a position with no fix, as in
    // DeepMapUtils.convertLatLng. LatLng clamps and wraps them, so compare with the same placeholder.
    return !latlng.equals(new LatLng(Float.MAX_VALUE, Float.MAX_VALUE));
  }

}
