package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.startup.StartupAction;
import com.pritelor.core.startup.StartupActivity;
import com.selbero.azimov.controllers.CroutonController;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It runs the startup steps: pick an event when none is selected (multi-event
 * builds), load or update the event database, show the intro pages not seen yet, show the
 * interstitial; then it opens the main screen, which asks for login when the app needs it.
 */
public class Loader extends StartupActivity implements Interstitial_F.OnSkipListener, DBStatus.IListener {

    private static final String TAG = "Loader";

    private static final int REQUEST_INTRO = 1;

    /**
     * LoaderIntro_Activity's result when the intro pages are done.
     */
    public static final int RESULT_INTRO_DONE = 342;

    /**
     * The page of the event's intro table shown at startup.
     */
    private static final String EVENT_INTRO_PAGE = "startup";

    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private CroutonController mCroutonController;

    /**
     * @return the launcher activity, where the app starts over (e.g. after a logout or an event pick)
     */
    public static Class<? extends Activity> getLoaderClass() {
        return Loader.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContentView());
        mCroutonController = new CroutonController(this);
        DBStatus.registerNotify(this);
    }

    private View buildContentView() {
        FrameLayout root = new FrameLayout(this);

        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER);
        int padding = Util.dpToPixel(24);
        status.setPadding(padding, padding, padding, padding);

        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(24);
        name.setGravity(Gravity.CENTER);
        status.addView(name);

        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setMax(100);
        status.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mStatusText = new TextView(this);
        mStatusText.setGravity(Gravity.CENTER);
        mStatusText.setText(getString(R.string.loading) + "...");
        status.addView(mStatusText);

        root.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.layout);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout croutonPlace = new FrameLayout(this);
        croutonPlace.setId(R.id.crouton_place);
        root.addView(croutonPlace, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return root;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCroutonController.onResume();
    }

    @Override
    protected void onPause() {
        mCroutonController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DBStatus.unregisterNotify(this);
        super.onDestroy();
    }

    @NonNull
    @Override
    protected List<StartupAction> createStartupActions() {
        List<StartupAction> actions = new ArrayList<StartupAction>();
        actions.add(new PickEventAction());
        actions.add(new DBUpdateAction());
        actions.add(new IntroAction());
        actions.add(new InterstitialAction());
        return actions;
    }

    @Override
    protected void onStartupComplete() {
        startActivity(new Intent(this, Azimov_Activity.class));
        finish();
    }

    @Override
    protected void onStartupFailed(@NonNull StartupAction action, @Nullable AppError error) {
        if (action instanceof DBUpdateAction) {
            // stay, showing why the event cannot be opened
            mProgressBar.setVisibility(View.GONE);
            mStatusText.setText(error != null && !TextUtils.isEmpty(error.getMessage())
                    ? error.getMessage() : getString(R.string.generic_error_msg));
        } else {
            finish();
        }
    }

    /**
     * Download progress of the event database.
     */
    @Override
    public void dbStatusChanged(@NonNull final DBStatus status) {
        if (status.getDbType() != EventbaseDB.Type.SCHEDULE) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status.getType() == DBStatus.Type.DOWNLOAD_PROGRESS) {
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress((int) (status.getProgress() * 100));
                } else if (status.getType() == DBStatus.Type.UPDATE_FINISHED) {
                    mProgressBar.setIndeterminate(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        StartupAction action = getCurrentAction();
        if (requestCode == REQUEST_INTRO && action instanceof IntroAction) {
            if (resultCode == RESULT_INTRO_DONE) {
                action.success();
            } else {
                action.failure(null);
            }
        }
    }

    /**
     * The interstitial was skipped (or had nothing to show).
     */
    @Override
    public void onSkip() {
        Fragment interstitial = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (interstitial != null) {
            getSupportFragmentManager().beginTransaction().remove(interstitial).commitAllowingStateLoss();
        }
        StartupAction action = getCurrentAction();
        if (action instanceof InterstitialAction) {
            action.success();
        }
    }

    /**
     * Without a selected event, a multi-event build opens the event picker (which starts the
     * loader again once an event is picked); any other build cannot start.
     */
    private class PickEventAction extends StartupAction {

        PickEventAction() {
            super(Loader.this, null);
        }

        @Override
        public boolean shouldExec() {
            return TextUtils.isEmpty(Model.getPid());
        }

        @Override
        protected void doExec() {
            if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
                MultiEventPicker.launch(Loader.this);
                finish();
                cancel();
            } else {
                failure(new AppError(getString(R.string.generic_error_msg)));
            }
        }
    }

    /**
     * Brings the event (schedule) database of the selected pid up to date. When the update fails
     * but a database of the event is on the device, the app starts with it.
     */
    private class DBUpdateAction extends StartupAction implements AuthAction.IListener {

        DBUpdateAction() {
            super(Loader.this, null);
        }

        @Override
        public boolean shouldExec() {
            return !TextUtils.isEmpty(Model.getPid());
        }

        @Override
        protected void doExec() {
            String pid = Model.getPid();
            EventbaseDB db = Model.sharedInstance().getScheduleDb();
            String version = db != null && pid.equals(db.getPid()) ? db.getVersion() : null;
            new ActionDBUpdate(Loader.this, EventbaseDB.Type.SCHEDULE, pid,
                    Prefs.sharedInstance().getPidRevision(EventbaseDB.Type.SCHEDULE, pid), version,
                    Prefs.sharedInstance().getPidEncryptionKey(EventbaseDB.Type.SCHEDULE, pid), this).enqueue();
        }

        @Override
        public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
            if (isCancelled()) {
                return;
            }
            if (success || Model.getPid().equals(Model.sharedInstance().getLoadedPid())) {
                success();
            } else {
                failure(error);
            }
        }
    }

    /**
     * Shows the startup intro pages not seen yet (LoaderIntro_Activity); startup goes on once
     * they are done.
     */
    private class IntroAction extends StartupAction {

        IntroAction() {
            super(Loader.this, null);
        }

        @Override
        public boolean shouldExec() {
            return !Intro.getIntrosForPage(Loader.this, Intro.IntroPage.STARTUP).isEmpty() || hasEventIntroPages();
        }

        @Override
        protected void doExec() {
            Intent intent = new Intent(Loader.this, LoaderIntro_Activity.class);
            // the configured intros (CONFIG_intro_screens) first; else the event's own "startup" pages
            intent.putExtra(LoaderIntro_Activity.EXTRA_PAGE, Intro.getIntrosForPage(Loader.this, Intro.IntroPage.STARTUP)
                    .isEmpty() ? (java.io.Serializable) EVENT_INTRO_PAGE : Intro.IntroPage.STARTUP);
            startActivityForResult(intent, REQUEST_INTRO);
        }

        /**
         * @return true when the event database has "startup" intro pages to show (core Intro)
         */
        private boolean hasEventIntroPages() {
            for (com.pritelor.core.model.DataObject page : com.pritelor.core.model.Intro.getPages(EVENT_INTRO_PAGE)) {
                if (((com.pritelor.core.model.Intro) page).shouldShow()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shows the interstitial when one is configured, until it is skipped. Its picture may have to
     * be downloaded, so it is loaded off the UI thread.
     */
    private class InterstitialAction extends StartupAction {

        InterstitialAction() {
            super(Loader.this, null);
        }

        @Override
        public boolean shouldExec() {
            return true;
        }

        @Override
        protected void doExec() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = Interstitial_F.getInterstitialBitmap(Loader.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isCancelled()) {
                                return;
                            }
                            if (bitmap == null || isFinishing()) {
                                success();
                            } else {
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.layout, new Interstitial_F(bitmap))
                                        .commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
