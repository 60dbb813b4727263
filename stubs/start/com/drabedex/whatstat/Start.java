/*
 * The start (mvn -q -Pstart test): does what Android does to run the app and no more. WhatsApp's
 * stand-in is laid down, the launcher activity is started, and each activity that it starts is
 * followed; once the background work is done, each screen is saved as target/screens/N-Name.png
 * and the texts it shows are printed.
 */
package com.drabedex.whatstat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.Device;
import host.WhatsApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.newProcess();
        WhatsApp.install(app);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);

        for (int screen = 1; intent != null; screen++) {
            Activity activity = Device.start(intent).get();
            Device.settle();
            File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
            Device.screenshot(activity, file);
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
            for (String text : Device.texts(activity.getWindow().getDecorView()))
                System.out.println("   " + text.replace('\n', ' '));
            intent = Device.nextStartedActivity();
        }
    }
}
