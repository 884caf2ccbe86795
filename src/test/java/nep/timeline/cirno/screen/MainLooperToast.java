package nep.timeline.cirno.screen;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The background card toasts after copying an image. The compose test rule's dispatcher resumes
 * its coroutine on the IO thread that did the copy (a device is back on the main thread), so the
 * toast is made on the main looper here.
 */
@Implements(Toast.class)
public class MainLooperToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context, Looper.getMainLooper());
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
