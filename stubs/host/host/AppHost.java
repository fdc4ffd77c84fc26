// Stand-in for the Android system as the app's host under Robolectric: it drives the main looper and the
// app's background tasks, and starts the activities and services that the app asks for, as a device would.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    /** Activities paused because another was started above them; resumed when they are on top again. */
    private final List<ActivityController<? extends Activity>> paused = new ArrayList<>();
    /** Activities started for a result: the caller, the start intent and the request code. */
    private final Map<Activity, Object[]> resultTargets = new HashMap<>();
    public boolean runServices = true;

    /** Starts the activity as the launcher would, and returns it once it is resumed. */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /** Runs the main looper, the background tasks and whatever the app starts, for up to the given time
     *  or until the given activity class is on top. Returns the top activity. */
    public Activity run(long millis, Class<?> until) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            followStarts();
            Activity top = top();
            if (until != null && top != null && until.isInstance(top)) {
                shadowOf(Looper.getMainLooper()).idle();
                return top;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return top();
    }

    /** Starts the activities and services that the app asked for since the last call. */
    @SuppressWarnings("unchecked")
    public void followStarts() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            Intent next;
            while ((next = shadowOf(c.get()).getNextStartedActivity()) != null) {
                // Robolectric keeps one queue of starts for the whole app, so the caller is the screen on
                // top (the one in the foreground), not c. The same start with its request code (-1 for a
                // plain start) is next in the queue of starts for a result.
                Activity caller = top();
                int requestCode = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
                int count = activities.size();
                startIntent(next, caller);
                if (requestCode >= 0 && caller != null && activities.size() > count) {
                    resultTargets.put(activities.get(count).get(), new Object[]{caller, next, requestCode});
                }
            }
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                // As on a device, the result goes to the caller before it comes back.
                Object[] target = resultTargets.remove(c.get());
                if (target != null && !((Activity) target[0]).isFinishing()) {
                    shadowOf((Activity) target[0]).receiveResult((Intent) target[1], shadowOf(c.get()).getResultCode(),
                            shadowOf(c.get()).getResultIntent());
                }
            }
        }
        // As on a device, the screen below comes back once the ones above it have finished.
        Activity top = top();
        ActivityController<? extends Activity> topController = top == null ? null : controllerOf(top);
        if (topController != null && paused.remove(topController)) {
            topController.resume();
        }
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            startIntent(next, null);
        }
        // Each intent of an IntentService gets its own instance and thread here and may run
        // alongside others. On Android, IntentService handles its intents one at a time on a
        // single worker.
        while (runServices && (next = shadowApp.getNextStartedService()) != null) {
            startService(next);
        }
    }

    @SuppressWarnings("unchecked")
    private void startIntent(Intent intent, Activity from) {
        // An intent with no component is dropped here. Android would resolve an implicit intent to
        // a matching activity.
        if (intent.getComponent() == null) {
            System.out.println("[host] not an app screen: " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The screen on top pauses, whichever activity asked: Robolectric keeps one list of started
            // intents, so "from" is the first live activity, not always the caller.
            Activity current = top();
            ActivityController<? extends Activity> currentController = current == null ? null : controllerOf(current);
            if (currentController != null && !paused.contains(currentController)) {
                currentController.pause();
                paused.add(currentController);
            }
            start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == a) {
                return c;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                final IntentService service = Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().get();
                services.add(service);
                final Intent work = intent;
                Thread worker = new Thread(() -> {
                    try {
                        java.lang.reflect.Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                        m.setAccessible(true);
                        m.invoke(service, work);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, "host-service-" + cls.getSimpleName());
                worker.start();
            } else {
                // The start id is always 1 here, whereas Android gives each start of a service a
                // new id.
                Service service = Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1).get();
                services.add(service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
