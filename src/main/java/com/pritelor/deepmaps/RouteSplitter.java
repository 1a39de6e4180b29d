/*
 * Cuts a routed point path into RoutePart segments at floor changes and at entries into a
 * different building, asking the scene which building or room lies under a point. splitPath walks
 * each point together with the edge that reaches it, adding up edge weight and tracking the
 * current floor, edge type and building. A part is closed when a run of floor changes ends, when
 * the edge type changes during such a run, or when a different building is reached. Neighbouring
 * parts share their boundary point, and only the final part gets the room id of the route's last
 * point.
 */
package com.pritelor.deepmaps;

import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.mapcore.Scene.PointInfo;
import com.hdm_i.dm.android.routing.Router.Edge;
import com.hdm_i.dm.android.routing.Router.Point;

import java.util.ArrayList;
import java.util.List;

public class RouteSplitter
{
    private static final String TAG = "Route splitter";

    public static List<RoutePart> splitPath(Scene scene, List<Point> path, List<Edge> edges){
        return splitPath(scene, path.toArray(new Point[]{}), edges.toArray(new Edge[]{}));
    }

    /**
     * Needs at least points.length - 1 edges, with edges[j] joining points[j] and points[j+1].
     */
    public static List<RoutePart> splitPath(Scene scene, Point[] points, Edge[] edges){
        ArrayList<RoutePart> route = new ArrayList<RoutePart>();

        int lenght = points.length;

        if (lenght<2) {
            return route;
        }
        RoutePart routePart = new RoutePart();
        route.add(routePart);

        // Two points make one part with the single edge's weight and type, skipping building
        // detection.
        if(lenght==2){
            for(Point point : points){
                routePart.addPoint(point);
            }
            routePart.setWeight(edges[0].getWeight());
            routePart.setType(edges[0].getType());
            Long roomId = bindToRoom(scene,points[lenght - 1]);
            routePart.setRoomId(roomId);
            return route;
        }

        Point pointPrev = points[0];
        Edge edgeNext =   edges[0];
        routePart.addPoint(pointPrev);
        int floorPrev =   pointPrev.getFloor();
        int typePrev =    edgeNext.getType();
        Long buildingIdPrev = bindToBuilding(scene,pointPrev);
        boolean floorChanged=false;
        double weight =0;
        // i indexes the point being reached, j the edge to it, and size counts the edges left, so
        // size is 1 on the last edge.
        for(int i = 1, j = 0, size = lenght-1; size > 0; i++, j++, size--) {
            Point pointNext = points[i];
            edgeNext =        edges[j];
            weight += edgeNext.getWeight();
            int floorNext =   pointNext.getFloor();
            int typeNext =    edgeNext.getType();

            Long buildingIdNext = bindToBuilding(scene,pointNext);

            // The first changed edge marks the leave floor and type; a later edge of another type
            // closes the part and starts a new one from the last point; same-type edges only
            // advance the floor, so a ride across several floors stays one part.
            if(floorNext!=floorPrev) {
                if(!floorChanged) {
                    routePart.setLeaveFloorId(floorPrev);
                    routePart.setType(typeNext);
                    floorChanged=true;
                    floorPrev=floorNext;
                    typePrev=typeNext;
                }else if(typeNext!=typePrev) {
                    routePart.setEnterFloorId(floorPrev);
                    // The new part's weight starts with this edge's weight.
                    weight =edgeNext.getWeight();
                    routePart = new RoutePart();
                    route.add(routePart);
                    routePart.addPoint(pointPrev);
                    routePart.setLeaveFloorId(floorPrev);
                    floorPrev=floorNext;
                    typePrev=typeNext;
                    routePart.setType(typeNext);
                }else{
                    floorPrev=floorNext;
                }
            }else if(floorChanged){
                routePart.setEnterFloorId(floorPrev);
                weight =edgeNext.getWeight();
                routePart = new RoutePart();
                route.add(routePart);
                routePart.addPoint(pointPrev);
                floorChanged=false;
            }else if(buildingIdNext!=null && !buildingIdNext.equals(buildingIdPrev)) {
                routePart.setLeaveBuildingId(buildingIdPrev);
                routePart.setEnterBuildingId(buildingIdNext);
                // On the last edge no new part is opened; the point is added once below and the
                // current part ends with the building change marked.
                if(size>1){
                    routePart.addPoint(pointNext);
                    routePart.setWeight(weight);
                    // Weight restarts at 0 because this edge's weight stays with the closed part.
                    weight =0;
                    routePart = new RoutePart();
                    route.add(routePart);
                }
            }
            routePart.addPoint(pointNext);
            routePart.setWeight(weight);
            if(buildingIdNext!=null)buildingIdPrev=buildingIdNext;
            pointPrev =pointNext;
        }
        // A route that ends inside a floor-change run still gets its enter floor.
        if(floorChanged){
            routePart.setEnterFloorId(floorPrev);
        }
        Long roomId = bindToRoom(scene,points[points.length-1]);
        routePart.setRoomId(roomId);
        return route;
    }

    private static Long bindToType(Scene scene, Point point, int type) {
        // Takes the first hit on the point's own floor with the requested type, or null when no
        // hit matches.
        PointInfo[] infos = scene.traceVerticalRay((float)point.getX(), (float)point.getY());
        Long result = null;
        for(PointInfo info:infos){
            if(info.getLevel() == point.getFloor() && info.getType() == type){
                result = new Long(info.getGeoId());
                break;
            }
        }

        return result;
    }

    private static Long bindToRoom(Scene scene, Point point){
        return bindToType(scene, point, 6);
    }

    private static Long bindToBuilding(Scene scene, Point point){
        return bindToType(scene, point, 0);
    }

    /**
     * Floor ids default to 0, so a part where neither is set reports no floor change; building ids
     * stay null unless a building change was recorded.
     */
    public static class RoutePart{
        Long _roomId =          null;
        Long _leaveBuildingId = null;
        Long _enterBuildingId = null;
        int _leaveFloorId;
        int _enterFloorId;
        private int _type;
        private double _weight;
        private ArrayList<Point> _points=new ArrayList<Point>();

        public double getWeight() {
            return _weight;
        }
        public int getType() {
            return _type;
        }
        public Long getRoomId() {
            return _roomId;
        }
        public Long getLeaveBuildingId() {
            return _leaveBuildingId;
        }
        public Long getEnterBuildingId() {
            return _enterBuildingId;
        }
        /**
         * Uses the null-aware equals below: two nulls count as equal, and null against a value
         * counts as different.
         */
        public boolean IsChangingBuilding() {
            return !equals(_leaveBuildingId,_enterBuildingId);
        }

        public boolean IsLeavingBuilding() {
            return (_leaveBuildingId!=null );
        }

        public boolean IsEnteringBuilding() {
            return (_enterBuildingId!=null );
        }

        public int getLeaveFloorId() {
            return _leaveFloorId;
        }
        public int getEnterFloorId() {
            return _enterFloorId;
        }

        public boolean IsChangingFloor() {
            return (_leaveFloorId!=_enterFloorId);
        }

        public boolean IsGoingUp() {
            return (_leaveFloorId<_enterFloorId);
        }

        public boolean IsGoinDown() {
            return (_enterFloorId<_leaveFloorId);
        }

        /**
         * Returns the internal list itself, so callers that add or remove points change the part.
         */
        public List<Point> getPoints() {
            return _points;
        }

        RoutePart() {}

        void setWeight(double _weight) {
            this._weight = _weight;
        }

        void setType(int _type) {
            this._type = _type;
        }

        void setRoomId(Long _roomId) {
            this._roomId = _roomId;
        }

        void setLeaveBuildingId(Long _leaveBuildingId) {
            this._leaveBuildingId = _leaveBuildingId;
        }

        void setEnterBuildingId(Long _enterBuildingId) {
            this._enterBuildingId = _enterBuildingId;
        }

        void setLeaveFloorId(int _leaveFloorId) {
            this._leaveFloorId = _leaveFloorId;
        }

        void setEnterFloorId(int _enterFloorId) {
            this._enterFloorId = _enterFloorId;
        }

        void addPoint(Point _point) {
            this._points.add(_point);
        }


        private static boolean equals(Long a, Long b){
            return a != null ? a.equals(b)  : a == b;
        }
    }
}
