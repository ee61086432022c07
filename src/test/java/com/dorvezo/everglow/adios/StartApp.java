package com.dorvezo.everglow.adios;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start in its host: Robolectric stands in for Android. Reads the launcher activities
 * from the manifest and starts each one with the app's own resources, as the launcher would, and
 * prints what it shows. Start stubs/RadioServer first so that the HTTP tracks can be reached.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startEachLauncherActivity() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        System.out.println("Launcher activities: " + found.size());
        for (ResolveInfo info : found) {
            Class<? extends Activity> screen =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Intent start = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen, start).setup().get();
            host.settle();
            System.out.println("Started " + info.activityInfo.name + ": \"" + activity.getTitle() + "\"");
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
                System.out.println("  track " + i + ": " + item.title + " <" + item.url + ">");
            }
            TextView title = (TextView) activity.findViewById(R.id.track_title);
            System.out.println("  now playing: " + (title != null ? title.getText() : ""));
        }
    }
}
