/*
 * Lists the connecting routes at one station of the watched route, soonest departure first, under
 * a header showing the station name, the estimated minutes until arrival and a drawn segment of
 * the line. Routes and station come from the arguments on first creation and from the saved state
 * afterwards. Whenever the fragment resumes, and on each location update while the activity is
 * active, departure offsets are recomputed against the current clock and the list is re-sorted for
 * the adapter.
 */
package be.fenvevia.delijn.halteaankondiging.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.adapters.ConnectionAdapter;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseFragment;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.services.RouteWatcherService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ConnectionsFragment extends BaseFragment implements RouteWatcherService.LocationWatcherCallback {

    private static final String ARGS_ROUTES = "routes";
    private static final String ARGS_STATION = "station";
    /**
     * refreshAndSortRoutes sorts and returns this same list, so the reference handed to the
     * adapter in onCreate stays valid and notifyDataSetChanged is enough to show the new order.
     */
    private List<Route> routes;
    private Station station;
    private ConnectionAdapter adapter;

    public static ConnectionsFragment newInstance(List<Route> routeList, Station station) {
        Bundle args = new Bundle();
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException.
        args.putParcelableArrayList(ARGS_ROUTES, (ArrayList<? extends Parcelable>) routeList);
        args.putParcelable(ARGS_STATION, station);
        ConnectionsFragment fragment = new ConnectionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved state takes precedence, and routes restored from it are not
        // re-timed until onResume.
        if (savedInstanceState == null) {
            List<Route> routeList = getArguments().getParcelableArrayList(ARGS_ROUTES);
            this.routes = refreshAndSortRoutes(routeList);
            this.station = getArguments().getParcelable(ARGS_STATION);
        } else {
            this.routes = savedInstanceState.getParcelableArrayList(ARGS_ROUTES);
            this.station = savedInstanceState.getParcelable(ARGS_STATION);
        }
        // Uses the host activity as the adapter's context, which is available here because
        // onCreate runs after the fragment is attached.
        this.adapter = new ConnectionAdapter(getBaseActivity(), routes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here for every created view and removed with it; location updates then
        // re-sort the routes.
        LijnApplication.getRouteWatcherService().addLocationWatcherCallback(this);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Header of the list control
        View header = view.findViewById(R.id.rowHeader);
        header.setBackgroundResource(R.color.gray_normal);

        // Minutes left till arrival
        String minutesDiff = getMinutesText();
        TextView minutesTextView = (TextView) header.findViewById(R.id.minutes);
        // When getMinutesText returns null, the minutes view is hidden entirely rather than shown
        // as an empty label.
        minutesTextView.setText(minutesDiff != null ? minutesDiff : "");
        minutesTextView.setVisibility(minutesDiff != null ? View.VISIBLE : View.GONE);

        // Name of the station
        TextView stationNameTextView = (TextView) header.findViewById(R.id.stationName);
        stationNameTextView.setText(station.getDisplayName());

        // Graphic stripe with pearls.
        ImageView stationImageView = (ImageView) header.findViewById(R.id.pearlIcon);
        ImageView upperImageView = (ImageView) header.findViewById(R.id.pearlUpper);
        ImageView lowerImageView = (ImageView) header.findViewById(R.id.pearlLower);

        // First and last station have no line beyond them.
        if (LijnApplication.getRouteWatcherService().getStations().indexOf(station) == 0) {
            lowerImageView.setImageResource(R.drawable.ic_line_blue);
            stationImageView.setImageResource(R.drawable.ic_station);
            upperImageView.setImageBitmap(null);
        } else if (LijnApplication.getRouteWatcherService().getStations().indexOf(station) == LijnApplication.getRouteWatcherService().getStations().size() - 1) {
            lowerImageView.setImageBitmap(null);
            stationImageView.setImageResource(R.drawable.ic_station);
            upperImageView.setImageResource(R.drawable.ic_line_blue);
        } else {
            lowerImageView.setImageResource(R.drawable.ic_line_blue);
            stationImageView.setImageResource(R.drawable.ic_station);
            upperImageView.setImageResource(R.drawable.ic_line_blue);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LijnApplication.getRouteWatcherService().getLocationWatcherCallbacks().remove(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-times the routes because the clock has moved on while the fragment was paused.
        this.notifyActionBarTitle();
        this.routes = this.refreshAndSortRoutes(this.routes);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_STATION, this.station);
        outState.putParcelableArrayList(ARGS_ROUTES, (ArrayList<? extends Parcelable>) this.routes);
    }

    @Override
    public void locationUpdated() {
        // Updates that arrive while the activity is missing or inactive are ignored, and the next
        // onResume catches up.
        if (this.getBaseActivity() != null && this.getBaseActivity().isActive()) {
            this.routes = this.refreshAndSortRoutes(this.routes);
            this.adapter.notifyDataSetChanged();
        }
    }

    private void notifyActionBarTitle() {
        if (this.getBaseActivity() == null || this.getBaseActivity().getActionBar() == null) {
            return;
        }

        this.getBaseActivity().getActionBar().setTitle(R.string.tTitleStation);
        this.getBaseActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getBaseActivity().getActionBar().setHomeButtonEnabled(true);
    }

    private List<Route> refreshAndSortRoutes(List<Route> routes) {
        if (routes != null) {
            // Input times carry a numeric zone offset such as +0200; sdfOut keeps only hours and
            // minutes for display.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
            SimpleDateFormat sdfOut = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            Date now = new Date();
            for (Route route : routes) {
                try {
                    // A real-time departure takes precedence over the timetable, and only
                    // timetable routes get the HH:mm text. Example: an actual time of 10:15:00
                    // with the clock at 10:05:00 stores 600000 ms, and a departure already gone
                    // gets a negative offset.
                    if(route.getActualTime() != null) {
                        Date date = sdf.parse(route.getActualTime());
                        route.setTimeDifference((int) (date.getTime() - now.getTime()));
                    } else {
                        Date date = sdf.parse(route.getTheoreticalTime());
                        route.setTimeDifference((int) (date.getTime() - now.getTime()));
                        route.setTheoreticalTiming(sdfOut.format(date));
                    }

                } catch (ParseException e) {
                    ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
                }
            }
            // Sorts ascending by offset, so departures already gone come first, followed by the
            // soonest upcoming one.
            Collections.sort(routes, new RouteComparator());
        }
        return routes;
    }

    private String getMinutesText() {
        try {
            if(LijnApplication.getRouteWatcherService().getClosestStation() != null && LijnApplication.getRouteWatcherService().getNextStation() != null) {
                // The date part of the pattern is literal, so only timestamps starting with
                // 0001-01-01 parse; the time of day carries the meaning.
                SimpleDateFormat sdf = new SimpleDateFormat("0001-01-01'T'HH:mm:ssZ", Locale.ENGLISH);
                Date closestDate = sdf.parse(LijnApplication.getRouteWatcherService().getClosestStation().getTimeStamp());
                Date nextDate = sdf.parse(LijnApplication.getRouteWatcherService().getNextStation().getTimeStamp());
                Date date = sdf.parse(station.getTimeStamp());
                // Example: the closest station at 10:00:00 and the next at 10:04:00 give 240 s.
                // With an extrapolation factor of 0.5, round(240 × 0.5 / 60) = 2 minutes already
                // covered.
                long differenceNext = nextDate.getTime() - closestDate.getTime();
                long diffInSecond = TimeUnit.MILLISECONDS.toSeconds(differenceNext);
                float left = Math.round(diffInSecond * LijnApplication.getRouteWatcherService().getExtrapolationFactor() / 60f);
                // Continuing the example, a station at 10:10:00 is 10 minutes after the closest
                // one, so 10 − 2 = 8 and "8'" is shown.
                long minutesToStation = TimeUnit.MILLISECONDS.toMinutes(date.getTime() - closestDate.getTime());
                int minutesLeft = Math.round(minutesToStation - left);
                // A station already behind the current estimate returns null, which hides the
                // label.
                if(minutesLeft >= 0) {
                    return minutesLeft + "'";
                } else {
                    return null;
                }
            }
        } catch (ParseException e) {
            ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
        }
        return null;
    }

    private class RouteComparator implements Comparator<Route> {
        @Override
        public int compare(Route routeA, Route routeB) {
            // Orders routes by the millisecond offsets set in refreshAndSortRoutes, smallest
            // first.
            return (routeA.getTimeDifference() - routeB.getTimeDifference());
        }
    }

}
