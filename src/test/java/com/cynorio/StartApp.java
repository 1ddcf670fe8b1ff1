/*
 * Boots the app at AuthActivity under Robolectric and then runs commands read from standard input
 * against whichever screen is on top. Robolectric does not start activities from intents itself,
 * so the class keeps its own stack of activity controllers. pump runs the main looper against real
 * time, turns newly started intents into controllers and pops finished ones, and then prints the
 * screen if its visible texts changed. root chooses the top activity's showing dialog over the
 * activity, and tap, type, select and find all search from that root.
 */
package com.cynorio;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynorio.ui.activity.AuthActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric from its launcher and lets a person drive it from standard input
 * (`bash build.sh start`; commands in the README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp") // tall enough for every row of the longest preference list
public class StartApp {

    /**
     * The Robolectric-built application; its preferences are written before the first activity
     * starts.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The last element is the foreground activity; run adds AuthActivity first, and pump never
     * removes the bottom entry, so top always has one.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Starts empty so the first print always outputs the screen.
     */
    private String lastScreen = "";
    private String lastToast;

    @Test
    public void run() throws Exception {
        // System properties override the local defaults; commit writes synchronously, so the
        // values are in place before AuthActivity's setup reads them.
        app.getPreferences().getSharedPreferences().edit()
                .putString("pref_config_server_url", System.getProperty("config.url", "http://127.0.0.1:8080/api/v1"))
                .putString("pref_routing_server_url", System.getProperty("routing.url", "http://127.0.0.1:5000"))
                .commit();
        // A GPS fix is simulated before the first activity, so a location already exists when the
        // app starts.
        location("43.25 76.95");
        stack.add(Robolectric.buildActivity(AuthActivity.class).setup());
        pump(2);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("commands: show | tap TEXT | menu TITLE | type ID TEXT | select ID INDEX | location LAT LNG | wait SECONDS | back | notifications | open N | quit");
        // Stops at end of input or on "quit"; "type login_editText my name" splits into the
        // command "type" and the argument "login_editText my name".
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            // A failing command prints its exception, and the loop goes on to the next line.
            try {
                command(words[0], arg);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            // "wait 5" pumps five seconds; every other command pumps one.
            pump(words[0].equals("wait") ? Double.parseDouble(arg) : 1);
            if (words[0].equals("show")) {
                // Clearing lastScreen makes print output the screen even when it has not changed
                // since the pump above.
                lastScreen = "";
                print();
            }
        }
        // Closes the app's client once input ends.
        app.getClient().close();
    }

    private void command(String command, String arg) throws Exception {
        Activity activity = top();
        String[] args = arg.split(" ", 2);
        switch (command) {
            case "tap":
                // Tries an exact, case-insensitive label first, then a substring, so "send"
                // prefers a view labelled "Send" over one labelled "Send message".
                View view = find(root(), arg, true);
                view = view == null ? find(root(), arg, false) : view;
                if (view == null) {
                    throw new IllegalArgumentException("nothing shows " + arg);
                }
                tap(view);
                break;
            case "menu":
                // Without a toolbar nothing happens; every visible item whose title matches,
                // ignoring case, is run.
                Toolbar toolbar = first(root(), Toolbar.class);
                for (int i = 0; toolbar != null && i < toolbar.getMenu().size(); i++) {
                    MenuItem item = toolbar.getMenu().getItem(i);
                    if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(arg)) {
                        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
                    }
                }
                break;
            // The first word is the id name and the rest is the text; an id with no text clears
            // the field.
            case "type":
                ((EditText) byId(args[0])).setText(args.length > 1 ? args[1] : "");
                break;
            // The index is the zero-based adapter position.
            case "select":
                ((Spinner) byId(args[0])).setSelection(Integer.parseInt(args[1]));
                break;
            case "location":
                location(arg);
                break;
            case "back":
                // Goes to the activity even while a dialog shows.
                activity.onBackPressed();
                break;
            case "notifications":
                List<Notification> posted = notifications();
                for (int i = 0; i < posted.size(); i++) {
                    System.out.println(i + ": " + posted.get(i).extras.get(Notification.EXTRA_TITLE) + ": " + posted.get(i).extras.get(Notification.EXTRA_TEXT));
                }
                break;
            case "open":
                // N is the index printed by "notifications"; an activity the content intent starts
                // is picked up by the next pump.
                notifications().get(Integer.parseInt(arg)).contentIntent.send();
                break;
            default:
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void location(String arg) {
        String[] latLng = arg.split(" ");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on before the fix is simulated, stamped with
        // the current time.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // "43.25 76.95" gives latitude 43.25 and longitude 76.95.
        location.setLatitude(Double.parseDouble(latLng[0]));
        location.setLongitude(Double.parseDouble(latLng[1]));
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    private void tap(View view) {
        // Walks up from the matched view: the first AdapterView ancestor gets an item click for
        // the child row on the path, e.g. a TextView inside a ListView row clicks that row's
        // position; otherwise the first clickable view on the path is clicked. Spinners are
        // excluded, so their clicks go to the view itself.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView && !(parent instanceof Spinner)) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        // Reached when no ancestor is clickable or a list.
        view.performClick();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The activity under the dialog's context: a preference's dialog has no owner activity.
        Context owner = dialog == null ? null : dialog.getContext();
        // Unwraps ContextWrapper layers until an Activity or a context that is not a wrapper.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // A dismissed dialog, or one belonging to an activity below the top, is ignored, and the
        // top activity's window is searched instead.
        if (dialog != null && dialog.isShowing() && owner == top()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** ID, or ID#N for the Nth view with that id (the rows of a dialog). */
    private View byId(String name) {
        // "row_text#2" picks the second view with that id in tree order; a plain id picks the
        // first. Too few matches throws IndexOutOfBoundsException.
        String[] idAndRow = name.split("#");
        List<View> views = new ArrayList<>();
        withId(root(), app.getResources().getIdentifier(idAndRow[0], "id", app.getPackageName()), views);
        return views.get(idAndRow.length > 1 ? Integer.parseInt(idAndRow[1]) - 1 : 0);
    }

    private static void withId(View view, int id, List<View> out) {
        // Pre-order traversal, so the list keeps the top-to-bottom order of rows.
        if (view.getId() == id) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            withId(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static View find(View view, String text, boolean exact) {
        // A pager lays its pages side by side, the current one at its index times the width (its scroll never runs here).
        ViewPager pager = view.getParent() instanceof ViewPager ? (ViewPager) view.getParent() : null;
        // A hidden view is skipped together with its subtree; inside a pager only the page whose
        // left edge sits at currentItem times the width is searched, e.g. left 2160 for item 2 in
        // a pager 1080 wide.
        if (view.getVisibility() != View.VISIBLE || pager != null && view.getLeft() != pager.getCurrentItem() * pager.getWidth()) {
            return null;
        }
        // Views without text are matched by content description.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        String shown = label == null ? null : label.toString().toLowerCase();
        // A view is checked before its children, so the first match in pre-order wins.
        if (shown != null && (exact ? shown.equals(text.toLowerCase()) : shown.contains(text.toLowerCase()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pre-order search that returns the first view of the given type, or null.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the looper for a while, starting and finishing activities as the app asks, then prints what changed. */
    private void pump(double seconds) throws Exception {
        // Being a do-while, the loop runs at least once, even for zero seconds.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // The looper's clock goes on with real time, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Robolectric hands back the latest intent first; they start in the order they were started.
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Adding at index 0 reverses the latest-first order into start order.
                started.add(0, intent);
            }
            for (Intent intent : started) {
                start(intent);
            }
            // Pops finished activities from the top and resumes the one below; the bottom entry is
            // never popped.
            while (stack.size() > 1 && top().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).resume();
            }
            // Lets background threads run and real time pass before the next idle.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        print();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        // An intent without a component, such as a market link, is only printed.
        if (intent.getComponent() == null) {
            System.out.println("> started " + intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // With FLAG_ACTIVITY_CLEAR_TASK every current activity is finished; the loop below drops
        // them once the new one is set up.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
        // The current top is paused before the new activity is set up.
        stack.get(stack.size() - 1).pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        // Drops every controller that is finishing, the new one included if it finished during
        // setup.
        List<ActivityController<? extends Activity>> kept = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().isFinishing()) {
                controller.stop().destroy();
            } else {
                kept.add(controller);
            }
        }
        stack.retainAll(kept);
    }

    private void print() {
        // The header line carries the top activity's simple class name.
        StringBuilder screen = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        describe(root(), screen);
        // Output happens only when the text differs from the last printed screen.
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.print(lastScreen);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed once; the same text again in a row is not printed again.
        if (toast != null && !toast.toString().equals(lastToast)) {
            lastToast = toast.toString();
            System.out.println("toast: " + toast);
        }
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Only ids in the app's own package (high byte 0x7f) are printed, by entry name;
            // framework ids and views without an id show the text alone.
            String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) + ": " : "";
            // An EditText's error follows its text, e.g. "  login_editText: bob  (error:
            // Required)".
            out.append("  ").append(id).append(((TextView) view).getText()).append(view instanceof EditText && ((EditText) view).getError() != null ? "  (error: " + ((EditText) view).getError() + ")" : "").append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
