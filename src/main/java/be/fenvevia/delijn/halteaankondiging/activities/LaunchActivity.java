/*
 * Decides at startup whether to show an introduction screen or go straight to MainActivity, using
 * a boolean stored in the app's private shared preferences. On a first run the flag is written
 * only when the user taps the next button. Leaving before that tap shows the introduction again on
 * the next launch.
 */
package be.fenvevia.delijn.halteaankondiging.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseActivity;

public class LaunchActivity extends BaseActivity
{
    /**
     * Preference key for the flag; it is read with a default of false and written as true.
     */
    private static final String FIRST_LAUNCH_DONE = "isFirstTime";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        if(!isFirstLaunchDone())
        {
            Button nextButton = (Button) findViewById(R.id.next);
            nextButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    saveFirstLaunchDone();
                    startMainActivity();
                }
            });
        }
        else
        {
            startMainActivity();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LijnApplication.getRouteWatcherService().setBaseActivity(this);
    }

    private void startMainActivity()
    {
        MainActivity.startNewInstance(this);
        // Finishing here removes the launch screen from the task, so Back from MainActivity does
        // not return to it.
        finish();
    }

    private boolean isFirstLaunchDone()
    {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(FIRST_LAUNCH_DONE, false);
    }

    private void saveFirstLaunchDone()
    {
        // apply commits the change to memory at once and writes it to disk in the background, so
        // the click handler is not blocked.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(FIRST_LAUNCH_DONE, true).apply();
    }
}
