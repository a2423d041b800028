// Part of the app's host here: Robolectric plays the phone. This starts the manifest's launcher
// activity (with JlhsApp as the application) against the running stand-in server, lets the main
// looper settle, optionally logs in through the login screen, prints the texts the screen shows
// and writes a PNG of it. Usage: RunApp [account password] [png file]
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

public class RunApp {
    public static void main(String[] args) {
        // The phone runs in Robolectric's own class loader, which sees system properties only.
        System.setProperty("runapp.args", String.join("\n", args));
        Result result = new JUnitCore().run(Phone.class);
        for (org.junit.runner.notification.Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void run() throws Exception {
            String joined = System.getProperty("runapp.args");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\n");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
            String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(launch, 0).activityInfo.name;
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher)).setup();
            Activity home = controller.get();
            settle(8000);
            Activity shown = home;
            if (args.length >= 2) {
                home.findViewById(id(home, "toolbar_back")).performClick();
                Activity login = Robolectric.buildActivity(Activity.class.getClassLoader()
                        .loadClass(shadowOf(home).getNextStartedActivity().getComponent().getClassName())
                        .asSubclass(Activity.class)).setup().get();
                ((EditText) login.findViewById(id(login, "editAccount"))).setText(args[0]);
                ((EditText) login.findViewById(id(login, "editPassword"))).setText(args[1]);
                login.findViewById(id(login, "btnLogin")).performClick();
                settle(8000);
                shown = login.isFinishing() ? home : login;
                controller.pause().resume();
                settle(3000);
            }
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("-- dialog --");
                printTexts(dialog.getWindow().getDecorView());
            }
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = args.length == 1 ? args[0] : args.length >= 3 ? args[2] : "target/app.png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png);
        }

        static int id(Activity a, String name) {
            return a.getResources().getIdentifier(name, "id", a.getPackageName());
        }

        static void settle(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }

        static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                System.out.println(((TextView) view).getText());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
