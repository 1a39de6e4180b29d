/*
 * Hosts the app's main screen. onCreate builds the view tree in code, adds the navigation list as
 * the bottom screen in R.id.layout, and sends ReplaceInfo bus events and app-scheme VIEW intents
 * to show. show builds or receives a fragment, then replaces the current screen on the back stack,
 * using the nav's screen title as the breadcrumb. A back-stack listener copies the top breadcrumb
 * into the activity and action bar titles. The dialog and crouton controllers follow the lifecycle
 * callbacks, and the bus is registered only between onResume and onPause.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.pritelor.deepmaps.BasicDeepMapFragment;
import com.pritelor.deepmaps.DeepMap_F;
import com.selbero.azimov.controllers.CroutonController;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.FeedbackList_Activity_Fragment;
import com.selbero.azimov.fragments.FriendsList_Fragment;
import com.selbero.azimov.fragments.HorizontalCalendar_F;
import com.selbero.azimov.fragments.MapExtended_F;
import com.selbero.azimov.fragments.Matches_F;
import com.selbero.azimov.fragments.MyNotes_F;
import com.selbero.azimov.fragments.MyProfile_F;
import com.selbero.azimov.fragments.Settings_F;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.ScreenInfo;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.pojo.sections.DeepMapSection;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.ViewUtil;


/**
 * The main screen. It starts on the event's navigation list and shows the screen of each Nav
 * posted on the bus (ReplaceInfo) or opened as an app URL (VIEW intent with the app's scheme),
 * each on the back stack. Paths: "/about", "/web" and "/html" (web page), "/calendar",
 * "/feedback" (the list), "/friends", "/deep_map", "/deep_map_details", "/matches", "/settings",
 * "/alert" (a message), and the objects "/event", "/venue", "/attendee", "/index", "/event_type"
 * (details).
 * <p/>
 * When the app needs a login at start and nobody is logged in, the login screen opens over it;
 * Back there sends ACTION_KILL, which closes this screen and so the app.
 */
public class Azimov_Activity extends AppCompatActivity {

    private static final String TAG = "Azimov_Activity";

    /**
     * Must be sent through LocalBroadcastManager, because mKillReceiver is registered there and
     * not with the system.
     */
    public static final String ACTION_KILL = "com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL";
    /**
     * Under this key the login screen receives this activity's launch extras.
     */
    public static final String EXTRA_INTENT_OPTIONS = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS";

    private DialogController mDialogController;
    private CroutonController mCroutonController;

    /**
     * Lives from onCreate to onDestroy, so it can finish the activity even while it is stopped
     * behind the login screen.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContentView());

        mDialogController = new DialogController(this);
        mDialogController.onCreate(savedInstanceState);
        mCroutonController = new CroutonController(this);

        // Registered before the login screen can be started below, so the kill broadcast is
        // already handled when that screen sends it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver, new IntentFilter(ACTION_KILL));

        // Attached before the first transaction, so every later push or pop refreshes the title
        // from the top entry.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateTitle();
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the screens and
        // the back stack, and running this again would add a second navigation list and replay the
        // launch URL.
        if (savedInstanceState == null) {
            // Added without addToBackStack, so the list stays as the bottom screen, and Back from
            // it falls through to super.onBackPressed.
            getSupportFragmentManager().beginTransaction().add(R.id.layout, new NavigationList_F()).commit();
            // A launch URL is shown over the navigation list as the first back-stack entry.
            handleIntent(getIntent());

            if (AttendeeApi.needsLoginOnAppStart(this) && !AttendeeApi.getInstance().isLoggedIn()) {
                Intent login = new Intent(this, AttendeeAuthentication_Activity.class);
                // getExtras is null when the launch intent carries no extras; it is passed on as
                // is.
                login.putExtra(EXTRA_INTENT_OPTIONS, getIntent().getExtras());
                startActivity(login);
            }
        }
    }

    /**
     * The screens go in R.id.layout, croutons over them in R.id.crouton_place. R.id.view_padding
     * sits under the action bar; screens that hide the bar hide it too.
     */
    private View buildContentView() {
        FrameLayout root = new FrameLayout(this);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        View padding = new View(this);
        padding.setId(R.id.view_padding);
        // Zero height and no weight: the padding view takes no space unless something resizes it,
        // while the content frame with weight 1 takes the rest of the column.
        column.addView(padding, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.layout);
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The banner sits in the root FrameLayout, not in the column, so it is drawn over the
        // bottom of the screen content.
        root.addView(new com.selbero.azimov.view.AdBannerView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        FrameLayout croutonPlace = new FrameLayout(this);
        croutonPlace.setId(R.id.crouton_place);
        // Added last, so croutons draw above both the screens and the banner.
        root.addView(croutonPlace, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        return root;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent for anything that reads it later.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * An app URL (VIEW with the app's scheme) shows its screen.
     */
    private void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // The scheme is compared with R.string.app_url_scheme ignoring case; other actions or
        // schemes are ignored.
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && getString(R.string.app_url_scheme).equalsIgnoreCase(data.getScheme())) {
            show(new Nav(data), null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDialogController.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mDialogController.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity receives no ReplaceInfo events posted while it is paused.
        BusProvider.register(this);
        mDialogController.onResume();
        mCroutonController.onResume();
    }

    @Override
    protected void onPause() {
        BusProvider.unregister(this);
        mDialogController.onPause();
        mCroutonController.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mDialogController.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the same bundle that a recreated onCreate hands back to
        // mDialogController.onCreate.
        mDialogController.onSave(outState);
    }

    @Override
    protected void onDestroy() {
        mDialogController.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onReplaceInfo(ReplaceInfo info) {
        // The fragment may be null, in which case show builds the screen from the nav.
        show(info.getNav(), info.getFragment());
    }

    /**
     * Shows the screen of the nav, or the given fragment for it, over the current screen.
     */
    private void show(Nav nav, Fragment fragment) {
        if (nav == null) {
            return;
        }
        if (fragment == null) {
            // "/alert" is checked only when no fragment was given; it opens a dialog and adds
            // nothing to the back stack.
            if ("/alert".equals(nav.getPath())) {
                showAlert(nav);
                return;
            }
            fragment = createFragment(nav);
            // A path with no screen and no resolvable object is logged and dropped; the current
            // screen stays.
            if (fragment == null) {
                Log.w(TAG, "No screen for " + nav);
                return;
            }
        }

        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        // A fragment that already carries a nav under NavUtil.EXTRA_NAV keeps it; otherwise this
        // nav is stored, and a bundle is created first if the fragment had none.
        if (!args.containsKey(NavUtil.EXTRA_NAV)) {
            args.putSerializable(NavUtil.EXTRA_NAV, nav);
        }

        // The entry is named by nav.toString and carries the screen title as its breadcrumb, which
        // updateTitle reads. commitAllowingStateLoss lets a bus event or a dialog tap that arrives
        // after state was saved still switch screens, at the risk of losing the change on
        // recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout, fragment)
                .addToBackStack(nav.toString())
                .setBreadCrumbTitle(getScreenTitle(nav))
                .commitAllowingStateLoss();
    }

    /**
     * @return the screen of the nav's path, null when the app has none
     */
    private Fragment createFragment(Nav nav) {
        // Cases are tried in order, and DynamicDetails_F is only the last resort for a path that
        // matched nothing earlier.
        String path = nav.getPath();
        if ("/about".equals(path)) {
            return new About_F();
        } else if (Nav.PATH_WEB.equals(path) || "/html".equals(path)) {
            return new WebView_Fragment();
        } else if ("/calendar".equals(path)) {
            return new HorizontalCalendar_F();
        } else if ("/feedback".equals(path) && TextUtils.isEmpty(nav.getSerial())) {
            return new FeedbackList_Activity_Fragment();
        } else if ("/friends".equals(path)) {
            return new FriendsList_Fragment();
        } else if ("/deep_map".equals(path)) {
            return new MapExtended_F();
        } else if (DeepMapSection.PATH.equals(path)) {
            return new BasicDeepMapFragment();
        } else if ("/matches".equals(path)) {
            return new Matches_F();
        } else if ("/my_profile".equals(path)) {
            return new MyProfile_F();
        } else if ("/notes".equals(path)) {
            return new MyNotes_F();
        } else if ("/settings".equals(path)) {
            return new Settings_F();
        } else if (nav.obj() != null) {
            return new DynamicDetails_F();
        }
        return null;
    }

    /**
     * "/alert": a message; when it links somewhere, OK opens the link.
     */
    private void showAlert(Nav nav) {
        // The link is read before the dialog is built and captured for the OK handler; when it is
        // null or empty, OK only closes the dialog.
        final String link = nav.getAlertNav();
        new AlertDialog.Builder(this)
                .setTitle(nav.getAlertTitle())
                .setMessage(nav.getAlertMessage())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(link)) {
                            // Handed to ReplaceInfoUtil.post as a new Nav rather than being shown
                            // directly here.
                            ReplaceInfoUtil.post(new Nav(link));
                        }
                    }
                })
                .show();
    }

    /**
     * @return the title of the nav's screen (ScreenInfo), or null when the event has none for it
     */
    private String getScreenTitle(Nav nav) {
        // Without a "screen" table in the event database, ScreenInfo is not consulted and the
        // entry gets no title.
        if (!SqliteDB.tableExists(Database.getDB(this), "screen")) {
            return null;
        }
        String title = ScreenInfo.getInstance().getTitleFromPath(nav);
        // An empty title becomes null, so updateTitle falls back to the app name.
        return TextUtils.isEmpty(title) ? null : title;
    }

    private void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // With an empty back stack, where only the navigation list is showing, the title is the
        // app name. Otherwise it is the top entry's breadcrumb; with three entries, for example,
        // that is index 2.
        CharSequence title = count == 0 ? null : fm.getBackStackEntryAt(count - 1).getBreadCrumbTitle();
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        // The map's search sets and restores the action bar's own title, which then no longer
        // follows the activity's.
        getSupportActionBar().setTitle(getTitle());
    }

    @Override
    public void onBackPressed() {
        // The current screen gets Back first, then the dialog controller; only if neither consumes
        // it does the activity pop the back stack or finish when the stack is empty.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.layout);
        if (current instanceof OnBackPressListener && ((OnBackPressListener) current).onBackPress()) {
            return;
        }
        if (mDialogController.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The event's navigation: one row per entry of the event database's "navigation" table (name,
     * url, picture_url; in sort_order when the table has it), which opens the entry's url.
     */
    public static class NavigationList_F extends AzimovList_F {

        @Override
        protected void initDataset() {
            MergeAdapter adapter = new MergeAdapter();
            SqliteDB db = Database.getDB(getActivity());
            if (SqliteDB.tableExists(db, "navigation")) {
                // This query returns only column names, used to check that sort_order exists
                // before it goes into ORDER BY, which would fail on a table without it.
                Cursor columns = db.query("SELECT * FROM navigation LIMIT 0");
                boolean sorted = columns.getColumnIndex("sort_order") >= 0;
                columns.close();

                Cursor c = db.query("SELECT * FROM navigation" + (sorted ? " ORDER BY sort_order" : ""));
                try {
                    // A missing name, url or picture_url column gives index -1, and its value is
                    // then read as null instead of failing.
                    int nameColumn = c.getColumnIndex("name");
                    int urlColumn = c.getColumnIndex("url");
                    int pictureColumn = c.getColumnIndex("picture_url");
                    while (c.moveToNext()) {
                        // Final so that each row's click listener keeps its own row's url; a row
                        // with no url does nothing when tapped.
                        final String url = urlColumn < 0 ? null : c.getString(urlColumn);
                        String name = nameColumn < 0 ? null : c.getString(nameColumn);
                        // A null name is shown as an empty label.
                        ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getActivity(), name == null ? "" : name)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!TextUtils.isEmpty(url)) {
                                            ReplaceInfoUtil.post(new Nav(url));
                                        }
                                    }
                                });
                        String picture = pictureColumn < 0 ? null : c.getString(pictureColumn);
                        if (!TextUtils.isEmpty(picture)) {
                            row.setThumbnailUrl(picture);
                        }
                        adapter.addView(row.getView());
                    }
                } finally {
                    // The cursor is closed even when building a row throws.
                    c.close();
                }
            }
            // When the table is missing, the empty adapter is still set, so the list shows no rows
            // instead of staying without an adapter.
            setListAdapter(adapter);
        }
    }
}
