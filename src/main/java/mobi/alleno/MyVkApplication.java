package mobi.alleno;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyVkApplication extends Application {
    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";

    private Tracker tracker;

    /**
     * The one analytics tracker of the app, made on first use.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
