/*
 * Stand-in for the Android device and its launcher: the host runner behind README's start command
 * (`bash start.sh [steps...]`). It starts the backend stand-in, gives the Robolectric device a Wi-Fi
 * network and an enabled GPS provider, starts the launcher activity of the manifest, follows every
 * activity the app starts, lets it load (main looper idle and no app, Volley or HTTP thread busy),
 * runs the user's steps, then prints what the screen shows and saves a PNG of it.
 * Steps (one word each, arguments follow): drawer <nav id>, menu <id>, click <id>, longclick <id>,
 * listclick <index>, listlongclick <index>, type <id|-> <text>, dialog <positive|negative|neutral>,
 * back, pull <view id>, swipe <view id> <left|right>, grant <permission>, location <lat> <lon>,
 * marker <title>, infowindow <title>, tapmap, wait <ms>, rotate, shot <file.png> (relative names go
 * to target/). A step acts only on what is shown and usable, as a user's finger does.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostRunner {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    private Application app;
    private Object answeredRequest;
    private int toasts;

    @Test
    public void start() throws Exception {
        BackendServer server = startBackend();
        try {
            launch();
            String steps = System.getProperty("steps", "").trim();
            List<String> words = steps.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(steps.split("\n")));
            Throwable failure = null;
            while (!words.isEmpty() && !stack.isEmpty() && failure == null) {
                String cmd = words.get(0);
                int n = cmd.equals("back") || cmd.equals("rotate") || cmd.equals("tapmap") ? 0
                        : cmd.equals("type") || cmd.equals("location") || cmd.equals("swipe") ? 2 : 1;
                System.out.println("> " + String.join(" ", words.subList(0, Math.min(n + 1, words.size()))));
                try {
                    runOne(words);
                } catch (StepError | NumberFormatException e) { // a step that does not fit the screen: no more steps
                    System.out.println("  step not done: " + e.getMessage());
                    break;
                } catch (Throwable t) { // the app crashed: show the screen, then fail
                    System.out.println("  the app crashed: " + t);
                    failure = t;
                }
            }
            if (stack.isEmpty()) {
                System.out.println("==== screen ====\nno activity: the app closed");
                for (String e : events) System.out.println("event: " + e);
            } else {
                report();
                shot("screen.png");
            }
            if (failure != null) throw new AssertionError("the app crashed", failure);
        } finally {
            server.stop();
        }
    }

    /** The backend stand-in with its data, and the directions service pointed at it. */
    public static BackendServer startBackend() {
        return startBackend(Paths.get("stubs/backend/data"));
    }

    /** As startBackend(), serving the data files of dataDir. */
    public static BackendServer startBackend(Path dataDir) {
        int port = Integer.getInteger("backend.port", 8089); // the port of the app's host setting
        System.setProperty("directions.url", "http://localhost:" + port + "/maps/api/directions/xml");
        System.setProperty("robolectric.bindRealServices", "true");
        return BackendServer.start(port, dataDir);
    }

    /** Gives the device Wi-Fi and GPS, starts the launcher activity of the manifest and lets it load. */
    public void launch() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, ri.activityInfo.name);
        open(launch);
        settle(0);
    }

    /** Runs steps written as in start.sh's arguments, e.g. run("drawer", "nav_stations"); each lets the app settle. */
    public void run(String... words) throws Exception {
        List<String> w = new ArrayList<>(Arrays.asList(words));
        while (!w.isEmpty()) runOne(w);
    }

    private void runOne(List<String> words) throws Exception {
        settle(step(words.remove(0), words));
    }

    public static class StepError extends RuntimeException {
        StepError(String message) {
            super(message);
        }
    }

    private static String arg(List<String> words) {
        if (words.isEmpty()) throw new StepError("missing argument");
        return words.remove(0);
    }

    /** Runs one step; returns how long to wait at least before the next one (ms). */
    private long step(String cmd, List<String> w) throws Exception {
        Activity a = top();
        if ((cmd.equals("drawer") || cmd.equals("menu")) && topDialog() != null) throw new StepError("a dialog is open");
        switch (cmd) {
            case "drawer": {
                // On a device the user opens the drawer before tapping an item. Here the item is
                // found even in a closed drawer. The activity's own onNavigationItemSelected is
                // called, not whatever listener the NavigationView holds, so an activity that is
                // not that listener fails the cast, and in start() the step counts as a crash.
                NavigationView nav = find(a.getWindow().getDecorView(), NavigationView.class, false);
                MenuItem item = nav == null ? null : nav.getMenu().findItem(id(arg(w)));
                if (item == null || !item.isVisible() || !item.isEnabled()) throw new StepError("no such drawer item shown");
                ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(item);
                break;
            }
            case "menu": {
                int id = id(arg(w));
                if (id == android.R.id.home) { // the action bar's home button (the drawer toggle)
                    Toolbar bar = find(a.getWindow().getDecorView(), Toolbar.class, true);
                    View button = null;
                    for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
                        View c = bar.getChildAt(i);
                        if (c instanceof ImageButton && c.isShown() && ((ImageButton) c).getDrawable() == bar.getNavigationIcon()) button = c;
                    }
                    if (button == null || bar.getNavigationIcon() == null) throw new StepError("no home button shown");
                    button.performClick();
                    break;
                }
                Menu menu = shadowOf(a).getOptionsMenu();
                MenuItem item = menu == null ? null : menu.findItem(id);
                if (item == null || !item.isVisible() || !item.isEnabled()) throw new StepError("no such menu item shown and enabled");
                // On a device, tapping a menu item first runs the item's own click listener and
                // then its intent. Calling onMenuItemSelected directly skips both, and an item in
                // the overflow is chosen without opening the overflow.
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                break;
            }
            case "click": case "longclick": {
                View v = view(id(arg(w)));
                if (!v.isEnabled()) throw new StepError("the view is disabled");
                if (cmd.equals("click")) v.performClick(); else v.performLongClick();
                break;
            }
            case "listclick": case "listlongclick": listClick(Integer.parseInt(arg(w)), cmd.equals("listlongclick")); break;
            case "type": {
                String field = arg(w); // "-": the text field of the top window that has no id (e.g. a dialog's)
                TextView t = field.equals("-") ? find(roots().get(roots().size() - 1), EditText.class, true) : (TextView) view(id(field));
                if (t == null) throw new StepError("no text field");
                t.requestFocus();
                // The whole text arrives in one setText call, so text watchers see a single edit.
                // Typing on a device's keyboard gives one edit per key.
                t.setText(arg(w));
                break;
            }
            case "dialog": {
                String b = arg(w);
                int bid = b.equals("positive") ? android.R.id.button1 : b.equals("negative") ? android.R.id.button2 : android.R.id.button3;
                List<View> roots = roots();
                View v = roots.size() > 1 ? roots.get(roots.size() - 1).findViewById(bid) : null;
                if (v == null) throw new StepError("no dialog with a " + b + " button");
                v.performClick();
                break;
            }
            case "back": {
                List<View> roots = roots();
                if (topDialog() != null) {
                    // Calling onBackPressed directly skips any key listener set on the dialog,
                    // which a device's back key reaches first.
                    topDialog().onBackPressed();
                    return 0;
                }
                if (roots.size() > 1) { // a pop-up window: the back key goes to it
                    View top = roots.get(roots.size() - 1);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    return 0;
                }
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "grant": {
                String p = arg(w);
                p = p.contains(".") ? p : "android.permission." + p;
                // On a device the user answers the permission dialog and may deny it. This step
                // can only grant, and it grants the permission to the app even when no request is
                // waiting for an answer.
                shadowOf(app).grantPermissions(p);
                ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
                if (r != null && r != answeredRequest && Arrays.asList(r.requestedPermissions).contains(p)) {
                    answeredRequest = r;
                    int[] res = new int[r.requestedPermissions.length];
                    for (int i = 0; i < res.length; i++) res[i] = app.checkSelfPermission(r.requestedPermissions[i]);
                    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
                    ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false); // answered: the app may ask again, as on a device
                }
                break;
            }
            case "location": {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(arg(w)));
                l.setLongitude(Double.parseDouble(arg(w)));
                l.setAccuracy(5);
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
                break;
            }
            case "marker": { Marker m = marker(arg(w)); map().clickMarker(m); break; }
            case "infowindow": {
                Marker m = marker(arg(w));
                if (!m.isInfoWindowShown()) throw new StepError("the marker's info window is not shown");
                map().clickInfoWindow(m);
                break;
            }
            case "tapmap": { // a tap on the map away from every marker
                if (map() == null) throw new StepError("no map shown");
                map().clickMap(emptySpot(map()));
                break;
            }
            case "wait": return Long.parseLong(arg(w));
            case "swipe": { // a finger dragged across the view: left turns a pager on to the next page
                View v = view(id(arg(w)));
                String side = arg(w);
                if (!side.equals("left") && !side.equals("right")) throw new StepError("swipe left or right");
                float way = side.equals("left") ? -1 : 1;
                drag(v, v.getWidth() * (0.5f - 0.4f * way), v.getHeight() / 2f, way * v.getWidth() * 0.8f, 0);
                break;
            }
            case "pull": { // a finger dragged down from the top of the view (pull to refresh)
                View v = view(id(arg(w)));
                drag(v, v.getWidth() / 2f, 1, 0, 8 * 40 * app.getResources().getDisplayMetrics().density);
                // Robolectric plays a view's animation but does not tell the view it ended, as a
                // device's drawing does; the refresh spinner's view starts the refresh then.
                for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
                    if (p instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) p).isRefreshing()) {
                        for (int i = 0; i < ((ViewGroup) p).getChildCount(); i++) {
                            View c = ((ViewGroup) p).getChildAt(i);
                            if (c.getClass().getSimpleName().equals("CircleImageView")) ReflectionHelpers.callInstanceMethod(c, "onAnimationEnd");
                        }
                    }
                }
                break;
            }
            case "rotate": { // turns the device between portrait and landscape
                boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                stack.get(stack.size() - 1).configurationChange(app.getResources().getConfiguration());
                break;
            }
            case "shot": shot(arg(w)); break;
            default: throw new StepError("unknown step " + cmd);
        }
        return 0;
    }

    /** A finger put down at x, y of the view, moved by dx, dy in 8 moves of 16 ms, then lifted. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 8; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 8 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, at[0] + x + i * dx / 8, at[1] + y + i * dy / 8, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    // ---- activities ----

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each started intent gets a new activity pushed on top. Intent flags and launch modes
        // that a device honours, such as clearing the activities above one or reusing the top one,
        // are not applied here.
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (prev != null) {
            prev.stop();
            if (prev.get().isFinishing()) {
                prev.destroy();
                stack.remove(prev);
            }
        }
    }

    /** Follows what the app started: its own activities are opened, other intents are noted. */
    private boolean follow() {
        boolean changed = false;
        Intent next;
        while ((next = nextStarted()) != null) {
            changed = true;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                events.add("the app asks for " + Arrays.toString(next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (step: grant <permission>)");
            } else {
                // An intent for another app is only written to events. No other app opens, and the
                // app's activity is not paused for it as it would be on a device.
                events.add("started " + next + (next.getData() == null ? "" : " data " + next.getData()) + " " + (next.getExtras() == null ? "" : next.getExtras()));
            }
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            // On a device the activity below restarts and resumes before the finishing one is
            // stopped and destroyed. Here the finishing one is paused, stopped and destroyed
            // first, and only then does the one below restart and resume.
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            else events.add("the app closed its last activity");
            changed = true;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            events.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return changed;
    }

    private Intent nextStarted() {
        Intent i = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivity();
        return i != null ? i : shadowOf(app).getNextStartedActivity();
    }

    /** Runs the main looper and waits until nothing changes for a moment (at least minMs). */
    private void settle(long minMs) throws InterruptedException {
        long start = System.currentTimeMillis(), deviceStart = SystemClock.uptimeMillis();
        int quiet = 0;
        while (quiet < 8 || SystemClock.uptimeMillis() - deviceStart < minMs) { // minMs on the device's clock
            if (System.currentTimeMillis() - start > 30000 + minMs) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty()) for (View r : roots()) frame(r);
            Thread.sleep(50);
            boolean busy = follow() || !shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * What a device's frame does for scroll animations (Robolectric draws no frames): each view's
     * computeScroll, which moves e.g. an opening or closing drawer on to its end.
     */
    private static void frame(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
        }
    }

    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State s = e.getKey().getState();
            if (e.getKey() == Thread.currentThread() || s == Thread.State.WAITING || s == Thread.State.NEW) continue;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("com.jaltatia.") || c.startsWith("com.android.volley.toolbox.")
                        || c.startsWith("backend.") || c.startsWith("java.net.Socket")) return true;
            }
        }
        return false;
    }

    // ---- views ----

    /**
     * The windows of the current activity: its decor first, then the dialogs and pop-ups over it in
     * the order they were shown (an activity's own window is added after its onResume, so after
     * the dialogs it shows at start).
     */
    private List<View> roots() {
        List<View> out = new ArrayList<>();
        out.add(top().getWindow().getDecorView());
        List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View v : all) {
            boolean other = false;
            for (ActivityController<? extends Activity> c : stack) other |= c.get().getWindow().peekDecorView() == v;
            if (!other && v != out.get(0)) out.add(v);
        }
        return out;
    }

    /** The dialog in the top-most window, if that window is a dialog's (dialogs are modal). */
    public Dialog topDialog() {
        List<View> roots = roots();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (roots.size() > 1 && d.isShowing() && d.getWindow().getDecorView() == roots.get(roots.size() - 1)) return d;
        }
        return null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new StepError("no id " + name);
        return id;
    }

    /** The shown view with this id name, in the top dialog if one is open. */
    public View view(String idName) {
        return view(id(idName));
    }

    private View view(int id) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= (topDialog() != null ? roots.size() - 1 : 0); i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new StepError("no shown view " + app.getResources().getResourceEntryName(id));
    }

    private static <T> T find(View v, Class<T> cls, boolean shown) {
        if (cls.isInstance(v) && (!shown || v.isShown())) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, shown);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void listClick(int pos, boolean longClick) throws InterruptedException {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= (topDialog() != null ? roots.size() - 1 : 0); i--) {
            AdapterView<?> lv = find(roots.get(i), AdapterView.class, true);
            if (lv != null) {
                View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
                // A row scrolled out of view is built from the adapter and clicked without
                // scrolling to it, which a user's finger could not do. A RecyclerView, further
                // down, is scrolled to the position first.
                if (row == null) row = lv.getAdapter().getView(pos, null, lv);
                if (!longClick) lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
                else if (lv.getOnItemLongClickListener() == null) throw new StepError("the list has no long-click listener");
                else lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, lv.getItemIdAtPosition(pos));
                return;
            }
            RecyclerView rv = find(roots.get(i), RecyclerView.class, true);
            if (rv != null) {
                rv.scrollToPosition(pos);
                settle(0);
                View row = rv.findViewHolderForAdapterPosition(pos).itemView;
                if (longClick) row.performLongClick(); else row.performClick();
                return;
            }
        }
        throw new StepError("no list shown");
    }

    // ---- map ----

    private SupportMapFragment mapFragment() {
        if (!(top() instanceof FragmentActivity)) return null;
        for (Fragment f : fragments(((FragmentActivity) top()).getSupportFragmentManager().getFragments())) {
            if (f instanceof SupportMapFragment && f.isAdded()) return (SupportMapFragment) f;
        }
        return null;
    }

    public GoogleMap map() {
        SupportMapFragment f = mapFragment();
        return f == null ? null : f.getMapForHost();
    }

    /**
     * The maps stand-in renders nothing, so the shot gets the map's polylines and markers drawn by
     * the host on the map view: around the camera once the app has moved it, else fitted to them.
     */
    private void drawMap(Canvas canvas) {
        SupportMapFragment f = mapFragment();
        View v = f == null ? null : f.getView();
        if (v == null || !v.isShown() || f.getMapForHost() == null) return;
        GoogleMap map = f.getMapForHost();
        List<LatLng> all = new ArrayList<>();
        for (Marker m : map.getMarkers()) all.add(m.getPosition());
        for (Polyline p : map.getPolylines()) all.addAll(p.getPoints());
        CameraPosition c = map.getCameraPosition();
        float density = app.getResources().getDisplayMetrics().density;
        double scale = 256 * Math.pow(2, c.zoom) * density, cx = mx(c.target), cy = my(c.target);
        if (c.target.latitude == 0 && c.target.longitude == 0 && !all.isEmpty()) {
            double x0 = 1, x1 = 0, y0 = 1, y1 = 0;
            for (LatLng p : all) {
                x0 = Math.min(x0, mx(p)); x1 = Math.max(x1, mx(p)); y0 = Math.min(y0, my(p)); y1 = Math.max(y1, my(p));
            }
            cx = (x0 + x1) / 2; cy = (y0 + y1) / 2;
            scale = Math.min(256 * Math.pow(2, 16) * density, Math.min((v.getWidth() * 0.8) / Math.max(x1 - x0, 1e-12), (v.getHeight() * 0.8) / Math.max(y1 - y0, 1e-12)));
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        canvas.save();
        canvas.clipRect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        canvas.translate(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline p : map.getPolylines()) {
            paint.setColor(p.getColor());
            // Google Maps takes a polyline's width in screen pixels. Here the width is taken in
            // dp, with a minimum of 3, so on this xhdpi screen a width of 10 is drawn 20 pixels
            // wide.
            paint.setStrokeWidth(Math.max(p.getWidth(), 3) * density);
            for (int i = 1; i < p.getPoints().size(); i++) {
                LatLng a = p.getPoints().get(i - 1), b = p.getPoints().get(i);
                canvas.drawLine((float) ((mx(a) - cx) * scale), (float) ((my(a) - cy) * scale), (float) ((mx(b) - cx) * scale), (float) ((my(b) - cy) * scale), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Marker m : map.getMarkers()) {
            int x = (int) ((mx(m.getPosition()) - cx) * scale), y = (int) ((my(m.getPosition()) - cy) * scale);
            int icon = m.getIcon() == null ? 0 : m.getIcon().getResourceId();
            Drawable d = icon != 0 ? app.getDrawable(icon) : m.getIcon() != null && m.getIcon().getBitmap() != null
                    ? new BitmapDrawable(app.getResources(), m.getIcon().getBitmap()) : null;
            if (d == null) {
                // A marker without an icon gets a filled red circle of radius 8 dp just above its
                // point, not the red pin that Google Maps draws by default.
                canvas.drawCircle(x, y - 8 * density, 8 * density, paint);
            } else {
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * density);
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * density);
                d.setBounds(x - w / 2, y - h, x + w / 2, y);
                d.draw(canvas);
            }
            View info = m == map.getShownInfoWindowMarker() ? map.getShownInfoWindowView() : null;
            if (info != null) { // the info window, above its marker
                info.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
                info.layout(0, 0, info.getMeasuredWidth(), info.getMeasuredHeight());
                canvas.save();
                canvas.translate(x - info.getWidth() / 2f, y - 40 * density - info.getHeight());
                info.draw(canvas);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /** A point of the map's screen (360 x 640 dp around the camera) at least 48 dp from every marker. */
    private static LatLng emptySpot(GoogleMap map) {
        CameraPosition c = map.getCameraPosition();
        double scale = 256 * Math.pow(2, c.zoom);
        for (int dx = -160; dx <= 160; dx += 40) {
            for (int dy = -300; dy <= 300; dy += 50) {
                double x = mx(c.target) + dx / scale, y = my(c.target) + dy / scale;
                boolean free = true;
                for (Marker m : map.getMarkers()) free &= Math.hypot(mx(m.getPosition()) - x, my(m.getPosition()) - y) * scale >= 48;
                if (free) return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
            }
        }
        throw new StepError("no spot of the map without a marker");
    }

    private static double mx(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double my(LatLng p) {
        // The sine is clamped to plus or minus 0.9999, which is about 89.2 degrees of latitude.
        // Google Maps shows latitudes only up to about 85.05 degrees, so points beyond that land
        // off its map but still on this drawing.
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static List<Fragment> fragments(List<Fragment> in) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : in) {
            out.add(f);
            if (f.isAdded()) out.addAll(fragments(f.getChildFragmentManager().getFragments()));
        }
        return out;
    }

    private Marker marker(String title) {
        if (map() == null) throw new StepError("no map shown");
        for (Marker m : map().getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new StepError("no marker titled " + title);
    }

    // ---- report ----

    private void report() {
        Activity a = top();
        System.out.println("==== screen ====");
        System.out.println("activity: " + a.getClass().getName());
        CharSequence title = a instanceof AppCompatActivity && ((AppCompatActivity) a).getSupportActionBar() != null
                ? ((AppCompatActivity) a).getSupportActionBar().getTitle() : a.getTitle();
        System.out.println("title: " + title);
        if (a instanceof FragmentActivity) {
            int c = app.getResources().getIdentifier("container", "id", app.getPackageName());
            Fragment f = c == 0 ? null : ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(c);
            System.out.println("fragment in container: " + (f == null ? "none" : f.getClass().getName()));
        }
        NavigationView nav = find(a.getWindow().getDecorView(), NavigationView.class, false);
        if (nav != null) System.out.println("drawer menu: " + items(nav.getMenu()));
        Menu menu = shadowOf(a).getOptionsMenu();
        if (menu != null) System.out.println("options menu: " + items(menu));
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            System.out.println(i == 0 ? "-- activity window" : "-- dialog/pop-up window " + i);
            texts(roots.get(i), "  ");
        }
        GoogleMap map = map();
        if (map != null) {
            System.out.println("-- map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom
                    + ", " + map.getMarkers().size() + " markers, " + map.getPolylines().size() + " polylines");
            for (Marker m : map.getMarkers()) {
                int icon = m.getIcon() == null ? 0 : m.getIcon().getResourceId();
                System.out.println("  marker \"" + m.getTitle() + "\" snippet=" + m.getSnippet() + " icon="
                        + (icon != 0 ? app.getResources().getResourceEntryName(icon) : m.getIcon() == null ? "default" : "bitmap")
                        + " at " + m.getPosition());
            }
            for (Polyline p : map.getPolylines()) {
                List<?> pts = p.getPoints();
                System.out.println("  polyline " + pts.size() + " points" + (pts.isEmpty() ? "" : " from " + pts.get(0) + " to " + pts.get(pts.size() - 1))
                        + " colour #" + Integer.toHexString(p.getColor()));
            }
            if (map.getShownInfoWindowMarker() != null) {
                System.out.println("  info window of \"" + map.getShownInfoWindowMarker().getTitle() + "\"");
                if (map.getShownInfoWindowView() != null) texts(map.getShownInfoWindowView(), "    ");
            }
        }
        for (String e : events) System.out.println("event: " + e);
    }

    private static String items(Menu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) sb.append(sb.length() == 0 ? "" : ", ").append(item.getTitle()).append(item.isEnabled() ? "" : " (disabled)");
        }
        return sb.toString();
    }

    /** Prints the shown texts; each row of a list goes on one line. */
    private void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(hint) " + t.getHint();
            if (!s.isEmpty() || v instanceof CompoundButton) {
                System.out.println(indent + name(v) + s.replaceAll("\\s+", " ").trim() + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : ""));
            }
        } else if ((v instanceof AdapterView || v instanceof RecyclerView) && v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            System.out.println(indent + name(v) + "list, " + g.getChildCount() + " rows shown");
            for (int i = 0; i < g.getChildCount(); i++) {
                StringBuilder sb = new StringBuilder();
                row(g.getChildAt(i), sb);
                System.out.println(indent + "  row " + i + ": " + sb);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static void row(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() == 0 ? "" : " | ").append(((TextView) v).getText().toString().replaceAll("\\s+", " ").trim());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) row(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private String name(View v) {
        return v.getId() >>> 24 == 0x7f || v.getId() >>> 24 == 0x01 ? "[" + safeName(v.getId()) + "] " : "";
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toHexString(id);
        }
    }

    private void shot(String file) throws Exception {
        List<View> roots = roots();
        View decor = roots.get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        drawMap(canvas);
        for (View w : roots.subList(1, roots.size())) { // dialogs and pop-ups, centred over a dimmed screen
            // Every window over the activity is dimmed behind and centred here. On a device a
            // pop-up window sits at its anchor and dims nothing, and a dialog's position follows
            // its window's gravity.
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((bmp.getWidth() - w.getWidth()) / 2f, (bmp.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        File f = new File(file).isAbsolute() ? new File(file) : new File("target", file);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + f.getAbsolutePath());
    }
}
