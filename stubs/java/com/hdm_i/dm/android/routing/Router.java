// Stand-in for com.hdm_i.dm.android.routing.Router (HDM-I routing SDK, not served here).
// Init reads the routing graph from the map's raw data (an SQLite file): table routing_edges with
// columns from_x, from_y, from_level, to_x, to_y, to_level, type and an optional weight (a NULL
// weight is the edge's planar length). Edges can be walked both ways; rows that share an end point
// (same x, y and level) are joined there. FindPath is Dijkstra's shortest path over these edges.
package com.hdm_i.dm.android.routing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

public class Router {

    private static final String TAG = "Router";

    /**
     * Type of the edges that join a path's start and end to the graph.
     */
    private static final int ACCESS_EDGE_TYPE = 0;

    private static final ArrayList<Point> sNodes = new ArrayList<>();
    private static final ArrayList<ArrayList<int[]>> sAdjacency = new ArrayList<>();
    private static final ArrayList<Edge> sEdges = new ArrayList<>();

    private Router() {
    }

    /**
     * Loads the graph, replacing any loaded before.
     *
     * @param dataPath The raw data file.
     * @param cacheDir A directory the router may use; the stand-in keeps the graph in memory and
     *                 does not use it.
     */
    public static synchronized void Init(String dataPath, String cacheDir) {
        sNodes.clear();
        sAdjacency.clear();
        sEdges.clear();
        if (dataPath == null) {
            Log.w(TAG, "No routing data");
            return;
        }
        HashMap<String, Integer> index = new HashMap<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(dataPath, null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT from_x, from_y, from_level, to_x, to_y, to_level, type, weight FROM routing_edges", null);
            while (c.moveToNext()) {
                Point from = new Point(c.getDouble(0), c.getDouble(1), c.getInt(2));
                Point to = new Point(c.getDouble(3), c.getDouble(4), c.getInt(5));
                double weight = c.isNull(7) ? planarDistance(from, to) : c.getDouble(7);
                int a = node(index, from);
                int b = node(index, to);
                int e = sEdges.size();
                sEdges.add(new Edge(weight, c.getInt(6)));
                sAdjacency.get(a).add(new int[]{b, e});
                sAdjacency.get(b).add(new int[]{a, e});
            }
        } catch (SQLiteException e) {
            Log.w(TAG, "Cannot read routing graph from " + dataPath + ": " + e);
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        Log.i(TAG, sNodes.size() + " routing nodes, " + sEdges.size() + " edges");
    }

    private static int node(HashMap<String, Integer> index, Point p) {
        String key = p.getX() + ":" + p.getY() + ":" + p.getFloor();
        Integer i = index.get(key);
        if (i == null) {
            i = sNodes.size();
            index.put(key, i);
            sNodes.add(p);
            sAdjacency.add(new ArrayList<int[]>());
        }
        return i;
    }

    private static double planarDistance(Point a, Point b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /**
     * The graph node nearest to p: on p's floor if there is any node there, else on any floor.
     */
    private static int nearestNode(Point p) {
        int best = -1;
        boolean bestSameFloor = false;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < sNodes.size(); i++) {
            Point n = sNodes.get(i);
            boolean sameFloor = n.getFloor() == p.getFloor();
            double d = planarDistance(n, p);
            if ((sameFloor && !bestSameFloor) || (sameFloor == bestSameFloor && d < bestDistance)) {
                best = i;
                bestSameFloor = sameFloor;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * Finds the shortest path from start to end. start and end are joined to their nearest graph
     * nodes. On success path holds start, the nodes passed and end, and edges the edge between
     * each point and the next (edges.get(j) joins path.get(j) and path.get(j + 1)).
     *
     * @return false, with path and edges left as they were, if there is no graph or the two
     * points are not connected.
     */
    public static synchronized boolean FindPath(Point start, Point end, List<Point> path, List<Edge> edges) {
        int from = nearestNode(start);
        int to = nearestNode(end);
        if (from < 0 || to < 0) {
            return false;
        }

        int n = sNodes.size();
        double[] dist = new double[n];
        int[] prevNode = new int[n];
        int[] prevEdge = new int[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(prevNode, -1);
        dist[from] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>(16, new java.util.Comparator<double[]>() {
            @Override
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        queue.add(new double[]{0, from});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int u = (int) head[1];
            if (head[0] > dist[u]) {
                continue;
            }
            if (u == to) {
                break;
            }
            for (int[] link : sAdjacency.get(u)) {
                double d = dist[u] + sEdges.get(link[1]).getWeight();
                if (d < dist[link[0]]) {
                    dist[link[0]] = d;
                    prevNode[link[0]] = u;
                    prevEdge[link[0]] = link[1];
                    queue.add(new double[]{d, link[0]});
                }
            }
        }
        if (dist[to] == Double.MAX_VALUE) {
            return false;
        }

        ArrayList<Point> nodes = new ArrayList<>();
        ArrayList<Edge> nodeEdges = new ArrayList<>();
        for (int v = to; v != from; v = prevNode[v]) {
            nodes.add(0, sNodes.get(v));
            nodeEdges.add(0, sEdges.get(prevEdge[v]));
        }
        nodes.add(0, sNodes.get(from));

        Point first = nodes.get(0);
        if (!samePlace(start, first)) {
            path.add(start);
            edges.add(new Edge(planarDistance(start, first), ACCESS_EDGE_TYPE));
        }
        path.addAll(nodes);
        edges.addAll(nodeEdges);
        Point last = nodes.get(nodes.size() - 1);
        if (!samePlace(end, last)) {
            path.add(end);
            edges.add(new Edge(planarDistance(last, end), ACCESS_EDGE_TYPE));
        }
        return true;
    }

    private static boolean samePlace(Point a, Point b) {
        return a.getFloor() == b.getFloor() && a.getX() == b.getX() && a.getY() == b.getY();
    }

    /**
     * A point on a floor.
     */
    public static class Point {
        private final double mX, mY;
        private final int mFloor;

        public Point(double x, double y, int floor) {
            mX = x;
            mY = y;
            mFloor = floor;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }

        public int getFloor() {
            return mFloor;
        }
    }

    /**
     * An edge's cost and its kind (as given in the routing data, e.g. walkway, stairs, lift).
     */
    public static class Edge {
        private final double mWeight;
        private final int mType;

        public Edge(double weight, int type) {
            mWeight = weight;
            mType = type;
        }

        public double getWeight() {
            return mWeight;
        }

        public int getType() {
            return mType;
        }
    }
}
