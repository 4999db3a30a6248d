package com.renvetro.mirroringOBkwd;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * Application class that keeps track of the running activities so they can all be finished together.
 */
public class KenwoodMirrorApplication extends Application {
    /**
     * Filled and emptied by each activity's own lifecycle. A list, so adding the same activity
     * twice keeps two entries, and remove drops only the first.
     */
    ArrayList<Activity> activities = new ArrayList<Activity>();

    public final void addActivity(Activity activity) {
        this.activities.add(activity);
    }

    public final void removeActivity(Activity activity) {
        this.activities.remove(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
