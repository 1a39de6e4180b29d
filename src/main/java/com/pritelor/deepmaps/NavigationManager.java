/*
 * Turns one route, from the start venue's point to the destination building's coordinates, into
 * one to three drawable steps: the walk up to the last building entry, the walk from there to the
 * first floor change, and whatever follows the last floor change. The constructor computes the
 * route and all steps before it creates the NavigationBarManager, which receives the step kinds
 * and the entered building id. Bar events come in through onStateChange, move currentStep, and
 * pass the chosen step's points to the PathDrawObserver.
 */
package com.pritelor.deepmaps;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.hdm_i.dm.android.mapcore.MapView.Vec3;
import com.hdm_i.dm.android.mapcore.Scene;
import com.hdm_i.dm.android.routing.Router;
import com.hdm_i.dm.android.routing.Router.Edge;
import com.hdm_i.dm.android.routing.Router.Point;
import com.selbero.azimov.util.DeepMapSettings;

import java.util.ArrayList;
import java.util.List;

public class NavigationManager implements NavigationBarManager.NavigationBarChangeObserver {

    private static final String TAG = NavigationManager.class.toString();
    private DeepVenue startVenue;
    private long destinationBuildingId;
    private final Scene scene;
    /**
     * Parts grouped per step, in the same order and count as navigationSteps; each builder below
     * adds to both lists or to neither.
     */
    List<List<RouteSplitter.RoutePart>> steps;
    /**
     * Number of steps advanced; the step drawn is currentStep - 1, so 0 means no step is shown
     * yet.
     */
    private int currentStep = 0;
    private PathDrawObserver observer;
    /**
     * Every part of the whole route from RouteSplitter; steps hold consecutive slices of this list
     * that share the same part objects.
     */
    List<RouteSplitter.RoutePart> parts;
    private NavigationBarManager barManager;
    List<NavigationStep> navigationSteps;
    /**
     * Building id of the last part that enters a building, or -1 when no part does.
     */
    private long enterBuildingId = -1;

    public enum NavigationStep {
        startToBuild,firstFloor,finalFloor
    }

    public interface PathDrawObserver {
        public void onDrawPath(Vec3[] points);
    }
    public int getCurrentStep()
    {
        return currentStep;
    }

    public int getNumOfSteps() {
        return steps.size();
    }

    public NavigationManager(DeepVenue startVenue, long destinationBuildingId,
                             PathDrawObserver observer, Scene scene, FragmentActivity activity) {
        this.destinationBuildingId = destinationBuildingId;
        this.startVenue = startVenue;
        this.observer = observer;
        this.scene = scene;
        navigationSteps = new ArrayList<>();
        // Must run before the bar manager is built, because enterBuildingId is passed by value and
        // would otherwise still be -1.
        createSteps();
        barManager = new NavigationBarManager(this, this, startVenue, destinationBuildingId, navigationSteps, activity,
                this.enterBuildingId);
    }


    private void createSteps() {

        steps = new ArrayList<>();

        // The order matters: each later builder starts after the parts already taken by the steps
        // added before it.
        createTotalPath();

        createBuildingPath();

        createBottomFloorPath();

        createTopFloorPath();


    }

    private void createTotalPath() {
        Vec3 startLoc =startVenue.getPoint();
        Vec3 endLoc = DeepVenue.getCoordsFromId(destinationBuildingId);
        Point startPoint = DeepMapUtils.toRouterPoint(startLoc);
        Point endPoint = DeepMapUtils.toRouterPoint(endLoc);
        ArrayList<Point> path = new ArrayList<Point>();
        ArrayList<Edge> edges = new ArrayList<Edge>();
        // FindPath fills path and edges; splitPath reads edge j as the link from point j to point
        // j+1.
        Router.FindPath(startPoint, endPoint, path, edges);

        ArrayList<Vec3> points = new ArrayList<Vec3>(path.size());

        for (Point p : path) {
            Vec3 v = DeepMapUtils.toVec3(p);
            points.add(v);
        }
        List<RouteSplitter.RoutePart> parts = RouteSplitter.splitPath(scene, path, edges);
        this.parts = parts;
    }

    private void createTopFloorPath() {
        //FROM HERE WE SHOULD PROCESS ALL OF THE ELEMENTS
        List<RouteSplitter.RoutePart> stepParts = new ArrayList<RouteSplitter.RoutePart>();
        // Earlier steps are consecutive slices from the start, so their total size is also the
        // index of the first unused part.
        int totalPathUsed = 0;
        int lastGoingUp = -1;
        for (List<RouteSplitter.RoutePart> paths : steps) {
            totalPathUsed += paths.size();
        }

        // Example: with 8 parts and 5 already used, parts 5 to 7 are collected; if parts 5 and 6
        // change floor, lastGoingUp ends at 1 and only part 7 is kept.
        for (int i = totalPathUsed; i < parts.size(); i ++) {
            RouteSplitter.RoutePart part = parts.get(i);
            stepParts.add(part);
            if (part.IsChangingFloor()) {
                lastGoingUp = i - totalPathUsed;
            }
        }

        if (lastGoingUp > -1 && lastGoingUp+1 <= stepParts.size()) {
            stepParts = stepParts.subList(lastGoingUp + 1, stepParts.size());
        }
        // Added in every case, so the list always ends with a finalFloor step, which has no parts
        // when the last remaining part is itself a floor change.
        navigationSteps.add(NavigationStep.finalFloor);
        steps.add(stepParts);
    }

    public boolean shouldShowUserLocationDuringNavigation() {
        return barManager.getStep().equals(NavigationStep.startToBuild);
    }

    private void createBottomFloorPath() {
        List<RouteSplitter.RoutePart> stepParts = new ArrayList<RouteSplitter.RoutePart>();
        boolean changedFloors = false;
        int prevStepSize = 0;
        // At this point steps holds at most the building step, so prevStepSize is the index of the
        // first unused part.
        if (steps.size() > 0) {
            List<RouteSplitter.RoutePart> prevStep = steps.get(0);
            prevStepSize = prevStep.size();
        }

        // Takes parts up to and including the first floor change; if none changes floor, nothing
        // is added and these parts go to the final step instead.
        for (int i = prevStepSize; i < parts.size(); i ++) {
            RouteSplitter.RoutePart currentPart = parts.get(i);
            stepParts.add(currentPart);
            if (currentPart.IsChangingFloor()) {
                changedFloors = true;
                break;
            }

        }
        if (changedFloors && stepParts.size() > 0) {
            navigationSteps.add(NavigationStep.firstFloor);
            // Prepends the second-to-last point of the building step's last part, which needs at
            // least two points; this edits the shared part object.
            if (prevStepSize > 0) {
                List<RouteSplitter.RoutePart> prevStep = steps.get(0);
                List<Point> firstPartPoints = prevStep.get(prevStep.size() - 1).getPoints();
                Point enterBuildingPoint = firstPartPoints.get(firstPartPoints.size() - 2);
                stepParts.get(0).getPoints().add(0, enterBuildingPoint);
            }

            // As RouteSplitter closes a floor-changing part, its last point lies on the floor
            // being entered; removing it also edits the shared part.
            List<Point> points = stepParts.get(stepParts.size() - 1).getPoints();
            points.remove(points.size() - 1);

            steps.add(stepParts);
        }
    }

    private void createBuildingPath() {
        List<RouteSplitter.RoutePart> stepParts = new ArrayList<RouteSplitter.RoutePart>();
        int lastBuildingEnterPosition = -1;
        int currentCount = 0;

        boolean enteredTargetBuilding = false;
        this.enterBuildingId = -1;
        // Scans every part so the last entry wins; counts are 1-based, so the sublist keeps that
        // part. Example: entries at parts 2 and 4 of 5 keep parts 1 to 4, with enterBuildingId
        // from part 4.
        for (RouteSplitter.RoutePart part : parts) {
            currentCount += 1;
            stepParts.add(part);
            if (part.IsEnteringBuilding()) {
                enteredTargetBuilding = true;
                lastBuildingEnterPosition = currentCount;
                this.enterBuildingId = part.getEnterBuildingId();
            }
        }
        if (lastBuildingEnterPosition > 0) {
            stepParts = stepParts.subList(0, lastBuildingEnterPosition);
        }

        if (enteredTargetBuilding) {
            navigationSteps.add(NavigationStep.startToBuild);
            steps.add(stepParts);
        }
    }

    public View getNavigationView() {
        return barManager.getView();
    }

    public void getNextStep() {
        // Incremented first, so advancing to n draws steps[n - 1].
        currentStep++;
        observer.onDrawPath(getPointsForStep(currentStep - 1));
    }

    public void getPrevStep() {
        // Going back from 1 to 0 asks for index -1, which yields an empty array and clears the
        // drawn path.
        currentStep--;
        observer.onDrawPath(getPointsForStep(currentStep-1));
    }

    public int getDestinationsFloor() {
        List<RouteSplitter.RoutePart> lastStep = steps.get(steps.size()-1);
        List<Point> points = lastStep.get(lastStep.size()-1).getPoints();

        // Counts the final point's floor from the ground floor: ground floor 2 and final floor 4
        // give 3.
        return points.get(points.size()-1).getFloor() - DeepMapSettings.getInstance().getGroundFloor() + 1;
    }

    private Vec3[] getPointsForStep(int i) {
        Vec3[] vecs = new Vec3[0];
        // Any index outside steps returns an empty array rather than throwing.
        if (i >= 0 && i < steps.size()) {
            List<RouteSplitter.RoutePart> step = steps.get(i);
            ArrayList<Vec3> partPoints = new ArrayList<Vec3>();
            for (RouteSplitter.RoutePart part : step) {
                for (Point point : part.getPoints()) {
                    partPoints.add(DeepMapUtils.toVec3(point));
                }
            }
            vecs = new Vec3[partPoints.size()];
            vecs = partPoints.toArray(vecs);
        }
        return vecs;
    }

    @Override
    public void onStateChange(NavigationBarManager.StateChange change) {
        // Other StateChange values are ignored.
        switch (change) {
            case next:
                getNextStep();
                break;
            case prev:
                getPrevStep();
                break;

        }
    }
}
