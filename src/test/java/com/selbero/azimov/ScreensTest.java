/*
 * Walks the main screen's sections the way a user would, against a server process started on a
 * fresh temporary copy of the sample data. A test may rewrite that copy's SQL and have the app
 * download the change without touching stubs/server. Each test calls start, which runs the
 * launcher and builds the main screen. It then moves around with tap, which finds a visible label,
 * clicks its clickable ancestor and idles the looper for 300 ms. Started intents are read back one
 * at a time from the activity's shadow. Dialogs are found among the shown ones by a text they
 * contain, and the About list is read row by row through its adapter. tearDown destroys the main
 * screen only if start built it, then stops the server.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.fragments.Dialogs.ProgressDialogFragment;
import com.selbero.azimov.fragments.GridViewCalendarDayVenue_F;
import com.selbero.azimov.model.GridViewCalendar;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.util.CalendarFromTo;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.UrlAuthReplacer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.selbero.azimov.AppStartTest.clickable;
import static com.selbero.azimov.AppStartTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens of the main activity, opened from the event's navigation as a user does: About, the
 * web page, the day grid, the banner ads, and the croutons and dialogs on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The per-test copy of the sample data that the server reads. changeEvent and the banner test
     * write into it.
     */
    private File mData;
    private PlatformServerProcess mServer;
    /**
     * Stays null until start runs, which is why tearDown checks it before destroying.
     */
    private ActivityController<Azimov_Activity> mMain;

    @Before
    public void setUp() throws Exception {
        // The copy is made first, so that the server is started on it and not on stubs/server.
        mData = PlatformServerProcess.copyOfSampleData();
        mServer = new PlatformServerProcess(mData).pointApp();
    }

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
        mServer.stop();
    }

    /** The app's start: the launcher loads the event and opens the main screen. */
    private Azimov_Activity start() throws Exception {
        final Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        // The launcher finishing within 20 s means the event has loaded and the next screen has
        // been started.
        assertTrue(PlatformServerProcess.waitFor(20000, loader::isFinishing));
        mMain = Robolectric.buildActivity(Azimov_Activity.class, shadowOf(loader).getNextStartedActivity()).setup();
        return mMain.get();
    }

    private View root() {
        return mMain.get().getWindow().getDecorView();
    }

    /**
     * The label is asserted present with the label itself as the message, so a failed tap names
     * what was missing.
     */
    private void tap(String text) throws Exception {
        TextView view = findText(root(), text);
        assertNotNull(text, view);
        clickable(view).performClick();
        settle();
    }

    /**
     * A never-true condition makes waitFor a fixed 300 ms of main-looper idling, enough for posted
     * fragment changes and background results to land.
     */
    private static void settle() throws Exception {
        PlatformServerProcess.waitFor(300, () -> false);
    }

    /** @return the texts of the current list's rows, in order */
    private List<String> rows() {
        // Each row is built fresh through getView with no view to recycle. Its label is its
        // R.id.title child, else the row's own text if the row is a TextView, else "(image)". For
        // example, a picture-only header row is recorded as "(image)".
        ListAdapter adapter = ((ListView) root().findViewById(android.R.id.list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) root().findViewById(android.R.id.list));
            TextView title = row.findViewById(R.id.title);
            rows.add(title != null ? title.getText().toString() : row instanceof TextView ? ((TextView) row).getText().toString() : "(image)");
        }
        return rows;
    }

    private Intent nextChooserTarget() {
        // Reading the next started intent removes it, so each call consumes exactly one intent.
        // The wrapped target is then read from EXTRA_INTENT.
        Intent chooser = shadowOf(mMain.get()).getNextStartedActivity();
        assertNotNull("an app is asked to handle it", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Returns the first showing dialog, in the order the dialogs were shown, whose view tree holds
     * the text. A label such as "OK" or "Cancel" is therefore enough to pick out a dialog.
     */
    private static Dialog shownDialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    private WebView webView() {
        // Looked up on every call, so it returns the web view of whatever screen is shown at the
        // time, including after Back rebuilds it.
        return root().findViewById(R.id.webview);
    }

    /** Changes the event on the server and lets the app download it. */
    private void changeEvent(String sql) throws Exception {
        // The SQL goes into the copied data folder. loadEvent then downloads the selected event's
        // schedule database through the app's own update action and throws if no database results.
        Files.write(new File(mData, "sample_event-zz-test.sql").toPath(), sql.getBytes(StandardCharsets.UTF_8));
        mServer.loadEvent();
    }

    @Test
    public void aboutShowsTheEventsSectionsAndTheirActions() throws Exception {
        start();
        tap("About");
        assertEquals("About", mMain.get().getTitle().toString());
        // The configured sections come first, in their configured order, followed by the event's
        // description row.
        assertEquals(List.of("Send feedback", "Tell a friend", "Rate this app", "FAQ", "Event website", "My badge",
                "Settings", "Powered by Pritelor",
                "Azimov 2015 is a two-day conference on robots, people and the rules between them."), rows());

        tap("Send feedback");
        // Feedback goes through a chooser wrapping an email intent, whose address, subject and
        // body start are checked.
        Intent mail = nextChooserTarget();
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Azimov 2015 app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello Azimov team,"));

        tap("Tell a friend");
        // Tell a friend first shows its share text in a dialog. Only after Proceed is the send
        // chooser started, hence the settle before reading it.
        Dialog tell = shownDialog("I am going to Azimov 2015, on robots, people and the rules between them. Come along!");
        assertNotNull(tell);
        clickable(findText(tell.getWindow().getDecorView(), "Proceed")).performClick();
        settle();
        Intent send = nextChooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Azimov 2015", send.getStringExtra(Intent.EXTRA_SUBJECT));

        tap("Rate this app");
        // Rate and the powered-by row each start a chooser wrapping a view intent for their URL.
        assertEquals("market://details?id=com.selbero.azimov", nextChooserTarget().getDataString());
        tap("Powered by Pritelor");
        assertEquals("https://pritelor.example/", nextChooserTarget().getDataString());

        tap("FAQ");
        // FAQ loads a bundled asset page into a web view inside the main activity; Back returns to
        // the About list before the next tap.
        assertEquals("file:///android_asset/html/faq.html", shadowOf(webView()).getLastLoadedUrl());
        mMain.get().onBackPressed();
        settle();

        // a link with the user's id asks for a login first, then opens with the id
        tap("My badge");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.sync_userId)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.sync_password)).setText("lovelace");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two waits: up to 20 s for the login to complete, then up to 5 s for the badge page to
        // load with the attendee and event ids filled in.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> AttendeeApi.getInstance().isLoggedIn()));
        assertTrue(PlatformServerProcess.waitFor(5000, () -> "https://example.com/badge?attendee=1001&event=azimov2015"
                .equals(shadowOf(webView()).getLastLoadedUrl())));
        mMain.get().onBackPressed();
        settle();

        tap("Settings");
        assertEquals("Settings", mMain.get().getTitle().toString());

        // the sections' rules: rows up to an entry without a type; no known type gives the defaults
        changeEvent("UPDATE kv SET value = '[{\"type\":\"poweredby\"},{\"type\":\"nope\"},{\"title\":\"no type\"},"
                + "{\"type\":\"ratethisapp\"}]' WHERE key = 'CONFIG_about_json_array';");
        // Back and a fresh tap on About rebuild the list from the settings just downloaded.
        mMain.get().onBackPressed();
        settle();
        tap("About");
        assertEquals(List.of("Powered by Pritelor"), rows());
        // This value lacks the array's closing bracket. The expected list is the default set,
        // which begins with a row that has neither a title nor text of its own.
        changeEvent("UPDATE kv SET value = '[{\"type\":\"nope\"}' WHERE key = 'CONFIG_about_json_array';");
        mMain.get().onBackPressed();
        settle();
        tap("About");
        assertEquals(List.of("(image)", "Settings", "Rate this app", "Tell a friend", "Send feedback",
                "Powered by Pritelor", "Azimov 2015 is a two-day conference on robots, people and the rules between them."), rows());
    }

    @Test
    public void webPageShowsPagesAndHandlesLinks() throws Exception {
        start();
        tap("Venue guide");
        assertEquals("Venue guide", mMain.get().getTitle().toString());
        // The page is loaded asynchronously, so the test waits up to 5 s for any URL to be
        // recorded.
        assertTrue(PlatformServerProcess.waitFor(5000, () -> shadowOf(webView()).getLastLoadedUrl() != null));
        // The page was loaded from a file URI, so its HTML is read straight from disk to check the
        // venue text.
        File page = new File(java.net.URI.create(shadowOf(webView()).getLastLoadedUrl()));
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("Rooms A and B are upstairs"));

        // links in the page
        WebView web = webView();
        // Each link goes straight to the screen's WebViewClient. A return of true means the client
        // handled the link itself.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A mailto link becomes an email intent started directly, not through a chooser, with the
        // address taken from the link.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com?subject=Hi"));
        Intent mail = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals("help@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+15550100"));
        // A tel link goes through a chooser wrapping a view intent for the number.
        assertEquals("tel:+15550100", nextChooserTarget().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/program.pdf"));
        // A .pdf link starts an intent typed application/pdf for another app to open.
        assertEquals("application/pdf", shadowOf(mMain.get()).getNextStartedActivity().getType());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        // Another https link is also claimed by the client, which then loads it into the same web
        // view.
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        // A link in the app's own scheme opens the matching session screen inside the main
        // activity, here the keynote.
        assertTrue(client.shouldOverrideUrlLoading(web, "azimov:///event/101"));
        settle();
        assertEquals("Session", mMain.get().getTitle().toString());
        assertNotNull(findText(root(), "Keynote: The Three Laws"));
        mMain.get().onBackPressed();
        settle();
        // Fetched again because Back shows the venue page's views anew.
        web = webView();
        // A .mp4 link swaps the web view for the video view: the video is shown and the web view
        // is set to GONE.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/media/talk.mp4"));
        View video = root().findViewById(R.id.videoview);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // token placeholders without a value drop their parameter
        UrlAuthReplacer replacer = new UrlAuthReplacer();
        Context context = RuntimeEnvironment.getApplication();
        // An empty token value removes the whole parameter and its separator. "?t=…&a=1" and
        // "?a=1&t=…" both become "?a=1", and a lone parameter takes the "?" with it.
        assertEquals("https://example.com/?a=1", replacer.replaceInUrl(context, "https://example.com/?t={:client_auth_token:}&a=1"));
        assertEquals("https://example.com/?a=1", replacer.replaceInUrl(context, "https://example.com/?a=1&t={:client_auth_token:}"));
        assertEquals("https://example.com/p", replacer.replaceInUrl(context, "https://example.com/p?t={:client_auth_token:}"));
    }

    @Test
    public void dayGridPlacesTheFirstDaysEventsByVenueAndTime() throws Exception {
        start();
        tap("Schedule");
        assertEquals("Schedule", mMain.get().getTitle().toString());
        // The grid holds one column per venue, with a separator after each.
        ViewGroup columns = root().findViewById(R.id.scene_container);
        // one column per venue by name (Main Hall, Room A, Room B), each followed by a separator
        assertEquals(6, columns.getChildCount());
        assertNotNull(findText(columns.getChildAt(0), "Keynote: The Three Laws"));
        assertNotNull(findText(columns.getChildAt(2), "Positronic Brains"));
        assertNotNull(findText(columns.getChildAt(4), "Workshop: Build a Robot"));
        // Only the first day's events are placed on the grid.
        assertNull("the second day is not on the grid", findText(columns, "Closing Panel"));

        // a cell starts at its time of day and is as tall as the event lasts
        Context context = RuntimeEnvironment.getApplication();
        // The start of the grid's day, from which every cell's offset is measured.
        long midnight = new CalendarFromTo(context, true).invoke().getFromCal().getTimeInMillis();
        // Pixel height of one hour on the grid, which scales both cell offsets and cell heights.
        int hour = GridViewCalendar.getOneHourHeight(context);
        View keynote = clickable(findText(columns, "Keynote: The Three Laws"));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) keynote.getLayoutParams();
        long start = DateUtil.datetime_from_utc("2015-06-01 13:00:00").getTime();
        // The cell's top margin is the height of the time since midnight plus 1 pixel. Its height
        // is the duration's height minus 1: one hour gives hour - 1.
        assertEquals(GridViewCalendarDayVenue_F.getHeightFromMs(context, start - midnight) + 1, lp.topMargin);
        assertEquals(hour - 1, lp.height);
        View workshop = clickable(findText(columns, "Workshop: Build a Robot"));
        // The workshop starts 90 minutes after the keynote and is two hours long, so its height is
        // 2 * hour - 1.
        assertEquals(2 * hour - 1, workshop.getLayoutParams().height);
        assertEquals(GridViewCalendarDayVenue_F.getHeightFromMs(context, start + 90 * 60000L - midnight) + 1,
                ((ViewGroup.MarginLayoutParams) workshop.getLayoutParams()).topMargin);

        // Clicking a grid cell opens the session screen, just as a navigation entry does.
        keynote.performClick();
        settle();
        assertEquals("Session", mMain.get().getTitle().toString());
        assertNotNull(findText(root(), "Keynote: The Three Laws"));
    }

    @Test
    public void croutonsAndDialogsShowOverTheScreens() throws Exception {
        start();
        // offline, an action that needs the network says so in a crouton
        tap("About");
        ConnectivityManager cm = (ConnectivityManager) mMain.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after the offline check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap("Rate this app");
        // Offline, Rate starts nothing; the app shows its connection error crouton instead.
        assertNull(shadowOf(mMain.get()).getNextStartedActivity());
        ViewGroup croutons = root().findViewById(R.id.crouton_place);
        // The crouton text is matched against the string resource, inside the crouton container.
        assertNotNull(findText(croutons, mMain.get().getString(R.string.internet_connection_error)));
        shadowOf(cm).setActiveNetworkInfo(online);

        // the loading dialog, posted from anywhere
        ProgressDialogFragment loading = DialogController.showLoadingDialog("Saving", 0);
        settle();
        assertTrue(loading.isAdded());
        assertNotNull(shownDialog("Saving"));
        loading.dismiss();

        // a login error is an alert; the logout asks first
        mMain.get().onBackPressed();
        settle();
        tap("Settings");
        tap("Log in");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.sync_userId)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.sync_password)).setText("wrong");
        // The wrong password yields an error alert. The test waits up to 20 s for any showing
        // dialog with an OK label, then dismisses it.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PlatformServerProcess.waitFor(20000, () -> shownDialog("OK") != null));
        clickable(findText(shownDialog("OK").getWindow().getDecorView(), "OK")).performClick();
        settle();
        tap("Log in");
        login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.sync_userId)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.sync_password)).setText("lovelace");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the login completes, the settings screen shows Log out in place of Log in.
        assertTrue(PlatformServerProcess.waitFor(20000, () -> findText(root(), "Log out") != null));
        tap("Log out");
        // Log out asks first. Choosing Cancel must leave the attendee logged in.
        Dialog logout = shownDialog("Cancel");
        assertNotNull(logout);
        clickable(findText(logout.getWindow().getDecorView(), "Cancel")).performClick();
        settle();
        assertTrue(AttendeeApi.getInstance().isLoggedIn());

        // LinkedIn's sign-in page (the stand-in grants at once) and its token
        final Object[] result = {"none"};
        // The callback replaces the "none" marker with the result, so the wait ends as soon as the
        // callback has run at all.
        LinkedIn.getLinkedInEmailAndId(success -> result[0] = success);
        assertTrue(PlatformServerProcess.waitFor(10000, () -> !"none".equals(result[0])));
        assertTrue(LinkedIn.isLoggedIn());

        // an empty list says so (EmptyViewBuilder)
        mMain.get().onBackPressed();
        settle();
        // Posting a Nav to /feedback opens the feedback list without a tap. With nothing pending,
        // the empty view's text is shown.
        com.selbero.azimov.util.ReplaceInfoUtil.post(new com.selbero.azimov.pojo.Nav("/feedback"));
        settle();
        assertNotNull(findText(root(), "You have no pending feedback."));
    }

    @Test
    public void bannerAdsRotateAtTheBottomOfTheMainScreen() throws Exception {
        // the banners' pictures are on the server's port
        File ads = new File(mData, "sample_event-screens.sql");
        // The banners' picture URLs in this SQL use a fixed port. Rewriting them to this server's
        // url must happen before start, which loads the event.
        Files.write(ads.toPath(), new String(Files.readAllBytes(ads.toPath()), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:8765/", mServer.url()).getBytes(StandardCharsets.UTF_8));
        start();
        final View banner = root().findViewById(R.id.ad_banner);
        // Right after start no banner is shown yet.
        assertEquals(View.GONE, banner.getVisibility());
        // debug builds show one every 15 seconds, for INFO_banner_ad_duration_secs
        assertTrue(PlatformServerProcess.waitFor(25000, () -> banner.getVisibility() == View.VISIBLE));
        // The picture is downloaded from the server after the banner turns visible, so it gets its
        // own wait.
        assertTrue(PlatformServerProcess.waitFor(5000, () -> ((android.widget.ImageView) banner).getDrawable() != null));
        // Which of the two advertisers shows may vary. The content description names it, and the
        // click must open that advertiser's link in the web view.
        String name = String.valueOf(banner.getContentDescription());
        assertTrue(name, name.equals("US Robots") || name.equals("Positronic Labs"));
        banner.performClick();
        settle();
        assertEquals(name.equals("US Robots") ? "https://example.com/usr" : "https://example.com/positronic",
                shadowOf(webView()).getLastLoadedUrl());
        // The banner hides again within 10 s of being clicked.
        assertTrue(PlatformServerProcess.waitFor(10000, () -> banner.getVisibility() == View.GONE));
    }
}
