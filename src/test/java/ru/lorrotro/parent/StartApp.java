/*
 * The start: Android's part under Robolectric. Launches MainActivity against the update server that
 * app-config.json names (the stand-in in stubs/update-server), lets the launch update check finish
 * and prints what the screen shows. Run by the README's start command, not by the test command.
 */
package ru.lorrotro.parent;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Host.launch().get();
        View page = activity.getBridge().getWebView();
        Host.await(() -> page.getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.update_primary) != null);
        System.out.println("page: " + (page.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (activity.findViewById(R.id.update_primary) == null) {
            System.out.println("overlay: none");
            return;
        }
        for (int id : new int[] {R.id.update_title, R.id.update_message, R.id.update_primary,
                R.id.update_secondary}) {
            TextView view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                        + view.getText());
            }
        }
    }
}
