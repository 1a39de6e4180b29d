// Stand-in for com.hdm_i.dm.android.mapcore.Visibility (HDM-I indoor map SDK, not served here).
// The per-frame visibility query that MapView hands to its delegate: one entry per scene object;
// a visibility of 0 hides the object.
package com.hdm_i.dm.android.mapcore;

public class Visibility {

    protected Visibility() {
    }

    public interface Delegate {
        void beforeStart(ObjectsQuery query);

        void process(ObjectsQuery query);

        void afterFinish(ObjectsQuery query);
    }

    /**
     * The state of the view the query is made for.
     */
    public static final class World {
        public int level;
    }

    /**
     * Parallel arrays, count entries each. visibility holds the previous frame's value on entry
     * and the new value on return.
     */
    public static final class Objects {
        public int count;
        public int[] level;
        public short[] type;
        public short[] subtype;
        public float[] distanceSqr;
        public int[] visibility;
    }

    public static final class ObjectsQuery {
        public final World world = new World();
        public final Objects objects = new Objects();
    }
}
