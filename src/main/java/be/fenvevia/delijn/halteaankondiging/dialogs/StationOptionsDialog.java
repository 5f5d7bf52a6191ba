/*
 * Offers a list of actions for one station of the watched route and returns the chosen action to
 * the target fragment. The list shown depends on whether the station is the route watcher's
 * current destination and on the passed flag, and onItemClick uses both to pick the result code
 * and the getOff extra. The station and the passed flag survive recreation through the saved
 * state. The destination flag is recomputed each time the view is built.
 */
package be.fenvevia.delijn.halteaankondiging.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.model.Station;

/**
 * Callers must call setStation and setTargetFragment before showing the dialog; a recreated dialog
 * restores the station from its saved state. The choice is sent straight to the target fragment's
 * onActivityResult with the extra "getOff".
 */
public class StationOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String ARGS_STATION = "station";
    private static final String ARGS_STATION_PASSED = "stationPassed";

    private Station station;
    /**
     * Set in onCreateView and read in onItemClick; it is not kept in the saved state.
     */
    private boolean isNotificationStation;
    private boolean isStationPassed;

    public static StationOptionsDialog newInstance() {
        StationOptionsDialog dialog = new StationOptionsDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated dialog reads here; a fresh one relies on setStation and
        // setStationPassed having been called.
        if (savedInstanceState != null) {
            station = savedInstanceState.getParcelable(ARGS_STATION);
            isStationPassed = savedInstanceState.getBoolean(ARGS_STATION_PASSED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_STATION, station);
        outState.putBoolean(ARGS_STATION_PASSED, isStationPassed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_station_option, container, false);

        // Title of station
        TextView titleTextView = (TextView) view.findViewById(R.id.dialogTitle);
        titleTextView.setText(station.getDisplayName());

        // Options
        final ListView listView = (ListView) view.findViewById(R.id.options);
        Station destinationStation = LijnApplication.getRouteWatcherService().getDestinationStation();
        String[] stationTitles;
        // Compares by identity, so this branch runs only when the route watcher holds this very
        // Station object.
        if (destinationStation != null && destinationStation == station) {
            isNotificationStation = true;
            stationTitles = getResources().getStringArray(R.array.list_station_option_selected);
        } else {
            if (!isStationPassed()) {
                isNotificationStation = false;
                stationTitles = getResources().getStringArray(R.array.list_station_option);
            } else {
                // A passed station leaves isNotificationStation unchanged. onItemClick tests the
                // passed flag first, so that old value cannot change the result.
                stationTitles = getResources().getStringArray(R.array.list_station_option_passed);
            }
        }
        final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_station_option, R.id.stationOption, stationTitles);
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(this);

        return view;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Row 1 always sends result code 1 with getOff false. Any other row sends getOff true for
        // a passed station, false for the destination station and true otherwise. It keeps its own
        // position as the code, except for a passed station, which is forced to code 1.
        Intent data = new Intent();
        if (position == 1) {
            data.putExtra("getOff", false);
            // Delivers the result by calling the target fragment directly, so a target must have
            // been set; getTargetFragment returns null otherwise.
            getTargetFragment().onActivityResult(getTargetRequestCode(), position, data);
            this.dismiss();
        } else {
            if (isNotificationStation || isStationPassed()) {
                // Example: row 0 on a passed station reaches the target with code 1, the same code
                // as row 1, but with getOff true.
                if (isStationPassed()) {
                    data.putExtra("getOff", true);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
                    this.dismiss();
                } else {
                    data.putExtra("getOff", false);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), position, data);
                    this.dismiss();
                }
            } else {
                data.putExtra("getOff", true);
                getTargetFragment().onActivityResult(getTargetRequestCode(), position, data);
                this.dismiss();
            }
        }
    }

    public boolean isStationPassed() {
        return isStationPassed;
    }

    public void setStationPassed(boolean isStationPassed) {
        this.isStationPassed = isStationPassed;
    }

}
