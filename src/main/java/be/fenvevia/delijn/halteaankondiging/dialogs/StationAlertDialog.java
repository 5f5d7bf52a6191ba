/*
 * Dialog that tells the user how many minutes remain. It fills its message from minutesLeft when
 * the view is created and rewrites the message on each later update.
 */
package be.fenvevia.delijn.halteaankondiging.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;

public class StationAlertDialog extends DialogFragment {

    private TextView message;
    private int minutesLeft;

    /**
     * Has no title bar; minutesLeft stays 0 until setMinutesLeft is called.
     */
    public static StationAlertDialog newInstance() {
        StationAlertDialog dialog = new StationAlertDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_station_alert, container, false);
        this.message = (TextView) view.findViewById(R.id.message);
        this.message.setText(getString(R.string.tStationAlertMessage, minutesLeft));
        return view;
    }

    public void setMinutesLeft(int minutesLeft) {
        // Clamps negatives, so -3 shows as 0 minutes. It must be called before the view is created
        // for the value to appear.
        this.minutesLeft = Math.max(0, minutesLeft);
    }

    /**
     * Requires onCreateView to have run, because message is null before that. The value is stored
     * and shown exactly as passed.
     */
    public void updateMinutesLeft(int minutesLeft) {
        this.minutesLeft = minutesLeft;
        this.message.setText(getString(R.string.tStationAlertMessage, minutesLeft));
    }

}
