/*
 * Counts activities resumed but not yet paused across the whole application to tell when it goes
 * to the background, and asks the wrapper to show More Games when the main activity returns after
 * more than five minutes away. onActivityPaused records the time when the count falls to zero;
 * onActivityResumed compares against it before incrementing.
 */
package com.telvinix.alawarmarketing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class MoreGamesActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final String TAG = getClass().getSimpleName();
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private final long TIME_IN_BACKGROUND = 5l * 60l * 1000l;
    private Activity mMainActivity;
    private int mVisibleActivities = 0;
    /**
     * Long.MAX_VALUE until the first full background, so current time minus it is negative and the
     * first resume never triggers.
     */
    private long mStartTime = Long.MAX_VALUE;
    private AlawarMarketingWrapper mWrapper;

    public MoreGamesActivityLifecycleCallbacks (AlawarMarketingWrapper wrapper, Activity activity) {
        this.mWrapper = wrapper;
        this.mMainActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mVisibleActivities > 0) {
            mVisibleActivities--;

            if (mVisibleActivities == 0) {
                mStartTime = System.currentTimeMillis();
            }
        } else {
            Log.e(TAG, "Paused activities more than resumed");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // if there is more than 5 minutes in background - show the More games
        if (mVisibleActivities == 0 && activity == mMainActivity) {
            // Only a return to the main activity is checked. Example: count reaches zero at t,
            // main activity resumes at t + 301000 ms; 301000 > 300000, so More Games is shown.
            if (System.currentTimeMillis() - mStartTime > TIME_IN_BACKGROUND) {
                mWrapper.showMoreApps();
            }
        }

        // Incremented after the check so the check sees the count as it was before this resume.
        mVisibleActivities++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
