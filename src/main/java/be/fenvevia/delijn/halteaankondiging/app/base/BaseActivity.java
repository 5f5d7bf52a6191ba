/*
 * Tracks whether the screen is in the foreground: the flag is set after resume and cleared before
 * pause, so isActive() is false from pause until the next resume.
 */
package be.fenvevia.delijn.halteaankondiging.app.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen. isActive() is true while the activity is resumed.
 */
public class BaseActivity extends FragmentActivity {

    private boolean active;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    public boolean isActive() {
        return active;
    }

}
