// Part of the app's host here (Robolectric): the device's notification sound. Robolectric has no
// sound to give, so the default ringtone is a plain Ringtone that ShadowRingtone plays silently.
package standin.host;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class ShadowRingtoneManager {
    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        return new Ringtone(context, true);
    }
}
