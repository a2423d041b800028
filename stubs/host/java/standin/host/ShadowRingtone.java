// Part of the app's host here (Robolectric): a ringtone whose play() makes no sound.
package standin.host;

import android.media.Ringtone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ringtone.class)
public class ShadowRingtone {
    @Implementation
    protected void play() {
    }
}
