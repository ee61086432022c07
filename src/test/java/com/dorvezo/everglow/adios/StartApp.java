package com.dorvezo.everglow.adios;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The app's start in its host: Robolectric stands in for Android. Reads the launcher activities
 * from the manifest and starts each one with the app's own resources, as the launcher would.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startEachLauncherActivity() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        System.out.println("Launcher activities: " + found.size());
        for (ResolveInfo info : found) {
            Class<? extends Activity> screen =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Intent start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen, start).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Started " + info.activityInfo.name + ": \""
                    + activity.getTitle() + "\", finishing=" + activity.isFinishing()
                    + ", window=" + Shadows.shadowOf(activity).getContentView());
        }
    }
}
