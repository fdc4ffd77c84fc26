// Stand-in for the device's input method as the host under Robolectric: hiding the soft input answers
// true only when it was showing, as InputMethodManager.hideSoftInputFromWindow does on a device
// (Robolectric's own shadow answers true every time).
package host;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowSoftInput extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        boolean showing = isSoftInputVisible();
        super.hideSoftInputFromWindow(windowToken, flags, resultReceiver);
        return showing;
    }
}
