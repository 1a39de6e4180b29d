package com.pritelor.deepmaps;

import com.hdm_i.dm.android.mapcore.AssetsManager;
import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.routing.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * RouteSplitter cuts a route where it changes floors: one ride over several floors stays one part,
 * a change of means between floors starts a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSplitterTest {
    private static final int WALK = 1, STAIRS = 2, LIFT = 3;

    @Test
    public void routesAreSplitWhereTheyChangeFloors() {
        // the stairs up one floor
        List<RouteSplitter.RoutePart> parts = split(new int[][]{{0, 0}, {10, 0}, {10, 1}, {20, 1}}, WALK, STAIRS, WALK);
        assertEquals(2, parts.size());
        assertFloors(parts.get(0), 0, 1, STAIRS, 3);
        assertTrue(parts.get(0).IsGoingUp());
        assertFalse(parts.get(1).IsChangingFloor());
        assertEquals(2, parts.get(1).getPoints().size());
        assertEquals(1, parts.get(1).getPoints().get(0).getFloor());

        // a lift from floor 2 down to floor 0, passing floor 1
        parts = split(new int[][]{{0, 2}, {5, 2}, {5, 1}, {5, 0}, {15, 0}}, WALK, LIFT, LIFT, WALK);
        assertEquals(2, parts.size());
        assertFloors(parts.get(0), 2, 0, LIFT, 4);
        assertTrue(parts.get(0).IsGoinDown());

        // the lift to floor 1, then the stairs to floor 2
        parts = split(new int[][]{{0, 0}, {5, 0}, {5, 1}, {8, 2}, {15, 2}}, WALK, LIFT, STAIRS, WALK);
        assertEquals(3, parts.size());
        assertFloors(parts.get(0), 0, 1, LIFT, 3);
        assertFloors(parts.get(1), 1, 2, STAIRS, 2);
        assertFalse(parts.get(2).IsChangingFloor());
        // each part weighs the edges between its points
        assertEquals(1, parts.get(1).getWeight(), 0);
        assertEquals(1, parts.get(2).getWeight(), 0);

        // a route that ends on the stairs still enters the floor above
        parts = split(new int[][]{{0, 0}, {10, 0}, {10, 1}}, WALK, STAIRS);
        assertEquals(1, parts.size());
        assertFloors(parts.get(0), 0, 1, STAIRS, 3);
        assertTrue(parts.get(0).IsGoingUp());
    }

    private static void assertFloors(RouteSplitter.RoutePart part, int leave, int enter, int type, int points) {
        assertEquals(leave, part.getLeaveFloorId());
        assertEquals(enter, part.getEnterFloorId());
        assertEquals(type, part.getType());
        assertEquals(points, part.getPoints().size());
    }

    /**
     * @param points x and floor of each point (y is 0)
     * @param types  the type of the edge after each point but the last
     */
    private static List<RouteSplitter.RoutePart> split(int[][] points, int... types) {
        Router.Point[] path = new Router.Point[points.length];
        for (int i = 0; i < points.length; i++) {
            path[i] = new Router.Point(points[i][0], 0, points[i][1]);
        }
        Router.Edge[] edges = new Router.Edge[types.length];
        for (int i = 0; i < types.length; i++) {
            edges[i] = new Router.Edge(1, types[i]);
        }
        // a scene without objects: no buildings or rooms to enter
        Scene scene = new Scene(new AssetsManager(RuntimeEnvironment.getApplication()),
                new Scene.RawData("en", "none", null), null, null, null);
        return RouteSplitter.splitPath(scene, path, edges);
    }
}
