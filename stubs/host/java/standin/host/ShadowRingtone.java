// Part of the app's host here (Robolectric): a ringtone that counts how often it was played.
package standin.host;

import android.media.Ringtone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ringtone.class)
public class ShadowRingtone {
    public static int plays;

    @Implementation
    protected void play() {
        plays++;
    }
}
