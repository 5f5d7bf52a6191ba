/*
 * Casts the host activity to BaseActivity for subclasses; a host of another type throws
 * ClassCastException.
 */
package be.fenvevia.delijn.halteaankondiging.app.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

}
