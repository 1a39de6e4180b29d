/*
 * Builds and drives a step-by-step navigation bar with previous and next buttons, a step counter
 * and either a start-to-building panel or an in-building instruction. Next and previous taps go to
 * the NavigationBarChangeObserver, after which the bar is redrawn from the NavigationManager's
 * current step. That step number is 1-based and indexes into the supplied list of NavigationStep
 * values to choose which panel and text to show. Tapping the origin text sends a local
 * start_search broadcast.
 */
package com.pritelor.deepmaps;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritelor.deepmaps.factories.DeepMapVenueFactory;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.LocationService;

import java.util.List;

public class NavigationBarManager {
    private final FragmentActivity activity;
    private Button btnNext;
    private Button btnPrev;
    private NavigationManager manager;
    private TextView txtSteps;
    public NavigationBarChangeObserver observer;
    private TextView txtFrom;
    private TextView txtTo;
    public DeepVenue startVenue;
    public DeepVenue endVenue;
    public DeepVenue endBuilding;
    /**
     * Starts as startToBuild and is reassigned from navigationSteps on every refreshView.
     */
    private NavigationManager.NavigationStep step = NavigationManager.NavigationStep.startToBuild;
    private TextView txtInnerBuilding;
    private TextView txtKmsTo;
    private final List<NavigationManager.NavigationStep> navigationSteps;
    private View view;
    private View startToBuildingHolder;

    public NavigationBarManager(NavigationBarChangeObserver observer, NavigationManager manager, DeepVenue startVenue, long destinationRoomId, List<NavigationManager.NavigationStep> navigationSteps, FragmentActivity activity, long destinationBuildingId) {
        this.observer = observer;
        this.manager = manager;
        this.activity = activity;

        this.startVenue = startVenue;
        this.endVenue = DeepMapVenueFactory.getVenue(destinationRoomId, null, null);
        this.endBuilding = DeepMapVenueFactory.getVenue(destinationBuildingId, null, null);

        this.navigationSteps = navigationSteps;
        // createView must run before createClickListeners, which attach listeners to the buttons
        // and text views it inflates.
        createView();
        createClickListeners();
    }

    public View getView() {
        // Refreshes first so the returned view matches the manager's current step.
        refreshView();
        return this.view;
    }

    public NavigationManager.NavigationStep getStep() {
        return step;
    }

    private void createClickListeners() {
        nextListener();
        prevListener();
        startLocationListener();
    }

    private void startLocationListener() {
        txtFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent through LocalBroadcastManager, so only receivers registered in this app
                // process see the start_search action.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("start_search"));
            }
        });
    }

    private synchronized void nextListener() {
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The observer handles the change first; refreshView then reads the step back from
                // the manager, so the bar shows whatever step the observer left it at.
                observer.onStateChange(StateChange.next);
                refreshView();
            }
        });
    }

    private synchronized void prevListener() {
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                observer.onStateChange(StateChange.prev);
                refreshView();
            }
        });
    }

    private void refreshView() {
        getStepText();
        int currentStep = manager.getCurrentStep();

        // Next hides on the last step; with 3 steps, step 3 hides next and shows previous.
        if (currentStep >= manager.getNumOfSteps()) {
            showNext(false);
        } else {
            showNext(true);
        }

        // Step numbers start at 1, so previous hides only on the first step.
        if (currentStep == 1) {
            showPrev(false);
        } else {
            showPrev(true);
        }

        // The 1-based step maps to list index step - 1; step 3 reads navigationSteps.get(2), so
        // the list must hold at least getNumOfSteps entries.
        step = navigationSteps.get(manager.getCurrentStep() - 1);

        // Both panels are hidden before the switch shows one; a step value the switch does not
        // list leaves both hidden.
        showStartToBuilding(false);
        showInnerBuilding(false);

        switch (step) {
            case startToBuild:
                showStartToBuilding(true);
                break;
            case firstFloor:
                showInnerBuilding(true);
                setFirstFloorText();
                break;
            case finalFloor:
                showInnerBuilding(true);
                setFinalFloorText();
                break;
        }
    }

    private void setFirstFloorText() {
        String instruction = this.view.getContext().getString(R.string.deep_map_first_floor_nav_step);
        // The resource string is a format pattern filled with the destination's floor from the
        // manager.
        instruction = String.format(instruction, manager.getDestinationsFloor());
        txtInnerBuilding.setText(instruction);
    }

    private void setFinalFloorText() {
        String instruction = this.view.getContext().getString(R.string.deep_map_last_floor_nav_step);
        instruction += " " + endVenue.getName();
        txtInnerBuilding.setText(instruction);
    }


    private void showInnerBuilding(boolean show) {
        if (show) {
            txtInnerBuilding.setVisibility(View.VISIBLE);
        } else {
            txtInnerBuilding.setVisibility(View.GONE);
        }
    }


    private void showStartToBuilding(boolean show) {
        // The from, to and distance texts are refreshed even when the panel is being hidden, since
        // refreshView calls this with false on every redraw.
        txtFrom.setText(startVenue.getName());

        // The building name needs a database query, so it is fetched on a background thread and
        // posted back to txtTo so the text is set on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String buildingName = endBuilding.getBuildingName();

                txtTo.post(new Runnable() {
                    @Override
                    public void run() {
                        txtTo.setText(buildingName);
                    }
                });
            }
        }).start();

        setKmToText();
        if (show) {
            startToBuildingHolder.setVisibility(View.VISIBLE);
            txtKmsTo.setVisibility(View.VISIBLE);
        } else {
            startToBuildingHolder.setVisibility(View.GONE);
            txtKmsTo.setVisibility(View.GONE);
        }
    }

    private void setKmToText() {
        // Distance between the start venue and the destination room, formatted by LocationService;
        // both venues need a loaded position.
        String distance = LocationService.distance(startVenue.getLocation(), endVenue.getLocation());
        txtKmsTo.setText(distance);
    }

    private void getStepText() {
        String step = Controller.getInstance().getString(R.string.step);
        txtSteps.setText(step + " " + manager.getCurrentStep() + "/" + manager.getNumOfSteps());
    }

    private void showNext(boolean show) {
        if (show) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.GONE);
        }
    }

    private void showPrev(boolean show) {
        if (show) {
            btnPrev.setVisibility(View.VISIBLE);
        } else {
            btnPrev.setVisibility(View.GONE);
        }
    }

    private void createView() {
        Context context = Controller.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the caller attaches the view it gets from getView.
        this.view = inflater.inflate(R.layout.bar_step_by_step_nav, null);
        int colorPrevNext = Theme.getColor(context, R.color.deep_map_nav_btn_prev_next);
        btnPrev = ((Button) view.findViewById(R.id.btn_prev));
        btnPrev.setTextColor(colorPrevNext);
        btnNext = ((Button) view.findViewById(R.id.btn_next));
        btnNext.setTextColor(colorPrevNext);
        txtSteps = ((TextView) view.findViewById(R.id.txt_step_num));
        txtSteps.setTextColor(Theme.getColor(context, R.color.deep_map_nav_txt_step_num));

        // The from and to texts reuse the colour resource of the previous and next buttons.
        int colorFromTo = Theme.getColor(context, R.color.deep_map_nav_btn_prev_next);
        txtFrom = ((TextView) view.findViewById(R.id.txt_from));
        txtFrom.setTextColor(colorFromTo);
        txtTo = ((TextView) view.findViewById(R.id.txt_to));
        txtTo.setTextColor(colorFromTo);
        startToBuildingHolder = view.findViewById(R.id.startToBuilding);
        txtInnerBuilding = ((TextView) view.findViewById(R.id.txt_inner_building));
        txtInnerBuilding.setTextColor(Theme.getColor(context, R.color.deep_map_nav_txt_inner_building));
        txtKmsTo = ((TextView) view.findViewById(R.id.txt_kms_to));
        txtKmsTo.setTextColor(colorFromTo);
    }

    public interface NavigationBarChangeObserver {
        public void onStateChange(StateChange state);
    }

    public enum StateChange {next, prev, location}


}
