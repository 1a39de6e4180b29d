/*
 * Runs the app inside Robolectric and drives it from text commands read line by line from stdin.
 * The run method starts the launcher, then loops: it parses a line, lets exec act on the top
 * activity, calls settle, and prints the new top activity. Three lists share one index and
 * together model the back stack: controllers, the intents that started them, and their request
 * codes. start appends to all three, and settle removes from all three at the same position. All
 * output goes through the replaceable static stream.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts the launcher activity under Robolectric and takes typed commands from stdin:
 * dump, click ID (or text), type ID TEXT, menu ID (or title), back, wait MS, shot FILE.png, open URI,
 * start (the launcher again, as a second start of the app), beacon MAJOR [LAT LNG LEVEL], quit.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {
    /**
     * Public and static so a caller can redirect every line the shell prints, for example into a
     * buffer.
     */
    public static PrintStream out = System.out;
    /**
     * Controllers in start order; the last one is the top activity, the one that commands act on.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /** The intent that started each stacked activity, with its request code (-1: no result asked). */
    private final List<Intent> mIntents = new ArrayList<>();
    /**
     * Holds the request code for the intent at the same index in mIntents and mStack.
     */
    private final List<Integer> mRequestCodes = new ArrayList<>();

    /**
     * Runs the class through JUnit so that run executes under the Robolectric runner. Each
     * failure's trace goes to stderr, and the exit code is 0 only on success.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppShell.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Set before the launcher is started at the start call below.
        runAsApp(true);
        // Applied before the launch so that resources resolve with these qualifiers.
        if (System.getProperty("qualifiers", "").length() > 0) {
            // e.g. -Dqualifiers=+mcc999: the multi-event build
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch, -1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        out.println("ready: " + describe(top()));
        while ((line = in.readLine()) != null) {
            // The limit of 3 keeps spaces in the last part: "type EditText Room A" gives "type",
            // "EditText" and "Room A".
            String[] cmd = line.trim().split(" ", 3);
            if (cmd[0].isEmpty()) continue;
            // An exception only prints an error line and the loop goes on; quit leaves before
            // settle and before the final description.
            try {
                if (cmd[0].equals("quit")) break;
                exec(cmd);
            } catch (Exception e) {
                out.println("error: " + e);
            }
            // Settling first makes the printed description show the activity the command led to.
            settle();
            out.println("> " + describe(top()));
        }
    }

    /**
     * Util.isUnitTest() answers true whenever JUnit is on the class path, as it is in this host; the
     * host is the app's own run, not a unit test, so it says so before the app goes on from its
     * Application.onCreate.
     */
    static void runAsApp(boolean app) throws Exception {
        // With true, the check is marked done and the answer is false. With false, the check is
        // marked not done, so the next call decides again.
        for (String name : new String[]{"sUnitTestChecked", "sIsUnitTest"}) {
            java.lang.reflect.Field f = com.pritelor.core.util.Util.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, name.equals("sUnitTestChecked") ? app : false);
        }
    }

    private void exec(String[] cmd) throws Exception {
        Activity a = top();
        // Joins the second and third words: "click Floor 2" gives "Floor 2", and a command with
        // one word gives null.
        String arg = cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd.length > 1 ? cmd[1] : null;
        PopupMenu popup = shownPopup();
        switch (cmd[0]) {
            case "dump":
                if (popup != null) {
                    out.println("PopupMenu");
                    for (int i = 0; i < popup.getMenu().size(); i++) out.println("  \"" + popup.getMenu().getItem(i).getTitle() + '"');
                }
                for (View root : roots(a)) dump(root, "");
                break;
            case "click":
                // A showing popup takes precedence: its item is matched by title or id name, and
                // otherwise the argument names a view.
                MenuItem popupItem = popup == null ? null : item(a, popup.getMenu(), arg);
                if (popupItem != null) {
                    // Dismissed first so that shownPopup no longer reports it once the click has
                    // run.
                    popup.dismiss();
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popupItem);
                } else {
                    click(find(a, arg));
                }
                break;
            case "menu":
                // Looks for items in the first ActionMenuView of the window; without a matching
                // item, the fallback asks the shadow to click the options-menu item whose id
                // resource has that name.
                View barView = findView(a.getWindow().getDecorView(),
                        v -> v instanceof android.support.v7.widget.ActionMenuView);
                Menu bar = barView == null ? null : ((android.support.v7.widget.ActionMenuView) barView).getMenu();
                MenuItem barItem = bar == null ? null : item(a, bar, arg);
                if (barItem != null) {
                    bar.performIdentifierAction(barItem.getItemId(), 0);
                } else {
                    shadowOf(a).clickMenuItem(a.getResources().getIdentifier(arg, "id", a.getPackageName()));
                }
                break;
            case "beacon":
                // The scanner's part: a sighting at LAT LNG LEVEL when given, then the arrival.
                if (cmd.length > 2) {
                    // The third part holds "LAT LNG LEVEL" and is split again on spaces; the
                    // arrival is reported whether or not a sighting came first.
                    String[] at = cmd[2].split(" ");
                    com.selbero.azimov.beacons.BeaconService.onBeaconSighted(Double.parseDouble(at[0]),
                            Double.parseDouble(at[1]), Integer.parseInt(at[2]), -60, cmd[1]);
                }
                com.selbero.azimov.beacons.BeaconService.onBeaconArrival(cmd[1]);
                break;
            case "type":
                ((EditText) find(a, cmd[1])).setText(cmd.length > 2 ? cmd[2] : "");
                break;
            case "back":
                // A showing dialog gets Back before the activity does.
                android.app.Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed(); else a.onBackPressed();
                break;
            case "wait":
                // Advances the main looper's clock by the given number of milliseconds, running
                // tasks that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(cmd[1])));
                break;
            case "shot":
                View root = a.getWindow().getDecorView();
                // Bitmap.createBitmap rejects a width or height of 0, which a window that was
                // never laid out has, so each side is at least 1.
                Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                        Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bmp));
                try (FileOutputStream fo = new FileOutputStream(cmd[1])) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
                }
                out.println("saved " + cmd[1]);
                break;
            case "start":
                start(RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), -1);
                break;
            case "open":
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(cmd[1])));
                break;
            default:
                out.println("unknown command: " + cmd[0]);
        }
    }

    private void start(Intent intent, int requestCode) {
        // An implicit intent is limited to the app's package and resolved to a copy with an
        // explicit component, so that its class can be loaded.
        if (intent.getComponent() == null) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            intent = new Intent(intent).setComponent(intent.resolveActivity(
                    RuntimeEnvironment.getApplication().getPackageManager()));
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            // The intent and request code are recorded at the index the new controller will take.
            mIntents.add(intent);
            mRequestCodes.add(requestCode);
            // The current top is paused and stopped unless it is finishing; a finishing activity
            // is closed by settle instead.
            if (!mStack.isEmpty() && !top().isFinishing()) {
                mStack.get(mStack.size() - 1).pause().stop();
            }
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Settling here also follows any activity that the new one starts straight away.
        settle();
    }

    /** A tapped link: delivered to a running instance of its (singleTask) activity, else started. */
    private void open(Intent intent) {
        // Setting the package keeps resolution to the app's own activities.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String cls = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        // Searches from the top down for an activity of that class. Every activity above it is
        // finished and settled away before the new intent is delivered.
        for (int j = mStack.size() - 1; j >= 0; j--) {
            if (mStack.get(j).get().getClass().getName().equals(cls)) {
                for (int k = mStack.size() - 1; k > j; k--) mStack.get(k).get().finish();
                settle();
                mStack.get(j).newIntent(intent);
                return;
            }
        }
        start(intent, -1);
    }

    /**
     * Idles the main looper, follows started activities and pops finished ones, until the app has
     * been quiet for a while (work on background threads posts its results to the main looper).
     */
    private void settle() {
        // Stops after 4 quiet rounds in a row, each after a 50 ms sleep, so after at least 200 ms
        // of quiet. The cap of 1200 rounds limits the sleeping to about 60 s.
        int quiet = 0;
        for (int i = 0; i < 1200 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            // Only the first pending start in the app's package is followed in each round. Starts
            // of other packages' activities are not pushed.
            for (int j = mStack.size() - 1; j >= 0; j--) {
                Activity a = mStack.get(j).get();
                org.robolectric.shadows.ShadowActivity.IntentForResult next =
                        shadowOf(a).getNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(a.getPackageName())) {
                    start(next.intent, next.requestCode);
                    changed = true;
                    break;
                }
            }
            // Walks from the top down so that removing index j leaves the lower indexes valid.
            for (int j = mStack.size() - 1; j >= 0; j--) {
                ActivityController<? extends Activity> c = mStack.get(j);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    c.close(); // down through the states it is still in
                    mStack.remove(j);
                    Intent started = mIntents.remove(j);
                    int requestCode = mRequestCodes.remove(j);
                    changed = true;
                    // A request code of -1 means no result was asked for. Otherwise the activity
                    // below receives the finished activity's result code and data.
                    if (j > 0 && requestCode >= 0) {
                        shadowOf(mStack.get(j - 1).get()).receiveResult(started,
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    // The activity below comes back to the foreground only if the removed one was
                    // the top: with [A, B] and B finished, j is 1, the size after removal is 1,
                    // and A is restarted and resumed.
                    if (j > 0 && j == mStack.size() && !mStack.get(j - 1).get().isFinishing()) {
                        mStack.get(j - 1).restart().resume();
                    }
                }
            }
            // A change resets the count and skips the sleep, because the new state may post more
            // work.
            if (changed) {
                quiet = 0;
                continue;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            // A round counts as quiet only if the looper is idle and no app thread is working;
            // otherwise the count goes back to 0.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !appThreadBusy() ? quiet + 1 : 0;
        }
    }

    /** Whether a background thread of the app is working (not waiting for work). */
    private static boolean appThreadBusy() {
        // Only RUNNABLE and BLOCKED threads count, other than this one and the server's output
        // reader. A thread counts as busy when any frame on its stack belongs to the app's
        // packages; waiting threads count as idle.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)
                    || e.getKey().getName().equals(PlatformServerProcess.OUTPUT_READER)) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith("com.pritelor.") || frame.getClassName().startsWith("com.selbero.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Activity top() {
        // Null once the stack is empty, which describe prints as the app being closed.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    private static String describe(Activity a) {
        return a == null ? "(app closed)" : a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"";
    }

    /** A click on a view, or on the list row that holds it when the view itself is not clickable. */
    private static void click(View v) {
        // Climbs parents until it reaches a clickable view or a direct child of an AdapterView. A
        // non-clickable row of a list gets an item click at its position; otherwise the clickable
        // ancestor, or else the view itself, is clicked.
        View row = v;
        while (!row.isClickable() && row.getParent() instanceof View
                && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.isClickable() && row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            (row.isClickable() ? row : v).performClick();
        }
    }

    /** The popup menu on screen, if any. */
    private static PopupMenu shownPopup() {
        PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Returns the latest popup only while it is still showing, so a dismissed one is treated
        // as absent.
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** The menu's item with that title or id name. */
    private static MenuItem item(Activity a, Menu menu, String name) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Matches the exact title text, or an item whose id is the id resource with that name
            // in the app's package.
            if (name.contentEquals(String.valueOf(item.getTitle()))
                    || item.getItemId() == a.getResources().getIdentifier(name, "id", a.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    /** The shown dialogs' windows, top first, then the activity's. */
    private static List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Walks backwards so the dialog shown last comes first, and skips dialogs that were
        // closed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (a != null) roots.add(a.getWindow().getDecorView());
        return roots;
    }

    /**
     * Uses the same order as roots, so Back reaches the dialog shown last.
     */
    private static android.app.Dialog topDialog() {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    private static View find(Activity a, String name) {
        Resources r = a.getResources();
        // An id name is tried in the app's package first, then among the platform's ids.
        int id = r.getIdentifier(name, "id", a.getPackageName());
        if (id == 0) id = r.getIdentifier(name, "id", "android");
        // For each root in order: by id, then a TextView with exactly that text, then a shown view
        // of that class. A match in a dialog therefore wins over one in the activity, and a name
        // that matches nothing throws.
        for (View root : roots(a)) {
            View v = id == 0 ? null : root.findViewById(id);
            if (v == null) v = findView(root, x -> x instanceof TextView && name.contentEquals(((TextView) x).getText()));
            if (v == null) v = findView(root, x -> x.isShown() && isA(x, name));
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + name);
    }

    /** The first view of the tree (depth first) that matches. */
    private static View findView(View v, java.util.function.Predicate<View> match) {
        // Pre-order: the view itself is tested before its children, so the outermost match wins.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findView(g.getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Whether the view is of the class with that simple name (e.g. EditText for a field with no id). */
    private static boolean isA(View v, String simpleName) {
        // Walks the superclasses, so "EditText" also matches a subclass of EditText.
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) return true;
        }
        return false;
    }

    private static void dump(View v, String indent) {
        // A view that is not VISIBLE is left out together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // An id with no resource entry throws NotFoundException, and the line is printed
                // without an id.
                String idName = v.getResources().getResourceEntryName(v.getId());
                sb.append(" #").append(idName);
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof android.webkit.WebView && ((android.webkit.WebView) v).getUrl() != null) {
            sb.append(" url=").append(((android.webkit.WebView) v).getUrl());
        }
        out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of children is indented by two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
