// The host's part between two tests: on a device each run of the app is a new process, while Robolectric
// runs every test in one JVM. Before each test this clears the app's process-wide singletons and the
// support library's broadcast manager, so that each test starts the app as a new process would.
package host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    private static final String[][] SINGLETONS = {
            {"com.selsaria.viewerplus.core.configuration.VPConfiguration", "mInstance"},
            {"com.selsaria.viewerplus.core.configuration.VPClassLoader", "mInstance"},
            {"com.selsaria.viewerplus.core.data.service.IssueDownloadReferee", "instance"},
            {"com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadReferee", "mInstance"},
            {"com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource", "mInstance"},
            {"com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper", "mInstance"},
            {"com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource", "mInstance"},
            {"com.selsaria.viewerplus.core.data.tags.TagsDataSource", "mInstance"},
            {"com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper", "mInstance"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    private static final Object UNSAFE = unsafe();

    private static Object unsafe() {
        try {
            Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onSetupApplicationState() {
        for (String[] singleton : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(singleton[0], false, FreshProcess.class.getClassLoader());
                if ((Boolean) UNSAFE.getClass().getMethod("shouldBeInitialized", Class.class).invoke(UNSAFE, cls)) {
                    continue; // not started in this JVM yet: nothing to clear
                }
                Field field = cls.getDeclaredField(singleton[1]);
                field.setAccessible(true);
                // Only these fields go back to null. The classes' other static fields keep their
                // values, where a new process would start them afresh.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
