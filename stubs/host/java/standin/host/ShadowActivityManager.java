// Part of the app's host here (Robolectric): like a phone, the activity manager reports the app's
// own process in the foreground, in a new list on every call (the app clears the list it gets).
package standin.host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(ActivityManager.class)
public class ShadowActivityManager extends org.robolectric.shadows.ShadowActivityManager {
    @Implementation
    @Override
    protected List<RunningAppProcessInfo> getRunningAppProcesses() {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        RunningAppProcessInfo process = new RunningAppProcessInfo(name, android.os.Process.myPid(), new String[] {name});
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        processes.add(process);
        return processes;
    }
}
