// The start command's host: runs the app under Robolectric from the launcher activity that the manifest
// declares, with the stand-in server of stubs/ running, follows the screens it opens, prints each one and saves its screenshot under target/screenshots.
package host;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        host.server.StandInServer.start();
        Intent launcher = launcherIntent();
        System.out.println("[start] launcher: " + launcher.getComponent().getClassName());
        AppHost host = new AppHost();
        @SuppressWarnings("unchecked")
        Activity shown = host.start((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        report(shown);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Activity top = host.run(500, null);
            if (top != null && top != shown) {
                shown = top;
                host.run(3000, null);
                report(shown);
            }
            if (shown != null && !(shown instanceof com.selsaria.viewerplus.core.VPSplashScreenActivity)) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        report(shown);
    }

    static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (infos.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return main.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
    }

    @SuppressWarnings("deprecation")
    static void report(Activity activity) {
        if (activity == null) {
            System.out.println("[start] no screen");
            return;
        }
        StringBuilder line = new StringBuilder("[start] screen: " + activity.getClass().getName());
        for (Fragment f : fragmentsOf(activity)) {
            line.append(" / fragment ").append(f.getClass().getName());
        }
        System.out.println(line + " -> " + AppHost.screenshot(activity, activity.getClass().getSimpleName()).getPath());
    }

    @SuppressWarnings("deprecation")
    static List<Fragment> fragmentsOf(Activity activity) {
        return activity.getFragmentManager().getFragments();
    }
}
