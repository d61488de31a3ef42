/*
 * Under the Compose test rule, code that runs after an IO call inside the app's composition
 * scopes resumes on the IO thread, where the app resumes on the main thread. This shadow builds
 * each Toast on the main looper, as the app's own toasts are, so they show from either thread.
 */
package com.telravel.merchant;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Toast.class)
public class MainLooperToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ReflectionHelpers.callConstructor(Toast.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(Looper.class, Looper.getMainLooper()));
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
