/*
 * Draws the stops of one route as a vertical line of markers. Each row has an upper and a lower
 * line segment, a station marker, the station name, a minutes label and a status icon. For each
 * position, StationUtil uses the whole station list to decide whether the vehicle is stopped
 * there, has passed it, or has yet to reach it. Passed stops are drawn grey and the others blue.
 * Stations that StationUtil.hasAlert flags get an alert marker and a bold name. The route given at
 * construction only chooses the tram or bus icon shown at the current stop.
 */
package be.fenvevia.delijn.halteaankondiging.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.utils.StationUtil;

import java.text.ParseException;
import java.util.List;

public class RouteDetailAdapter extends BaseAdapter {

    private Context context;
    private Resources resources;

    /**
     * Read on every call, because the indication for a row depends on the whole list and not just
     * on that row's station.
     */
    private List<Station> stations;
    private Route route;

    public RouteDetailAdapter(Context context, List<Station> stations, Route route) {
        this.context = context;
        this.resources = context.getResources();

        this.stations = stations;
        this.route = route;
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Station getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids only match stations while the list order is
        // unchanged.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Station station = getItem(position);

        // Blue segments join the current and upcoming stops, and grey segments join the stops
        // already passed.
        int blue = R.drawable.ic_line_blue;
        int grey = R.drawable.ic_line_grey;

        ViewHolder viewHolder;
        // Rows are recycled through a holder kept in the tag. Because of this, every branch below
        // sets each view in the holder, so that nothing from an earlier row remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_station, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.getStationTextView().setText(station.getDisplayName());

        // The indication depends on the position within the full list, so the same station object
        // can fall into a different branch if the list changes.
        switch (StationUtil.calculateTimeIndication(position, stations)) {
            case STOPPED_AT_STATION:
                // Resource 0 clears the image. This leaves no segment above the first stop and
                // none below the last, so with 5 stations, row 0 has no upper segment and row 4 no
                // lower one.
                viewHolder.getUpperImageView().setImageResource(position == 0 ? 0: blue);
                viewHolder.getPearlImageView().setImageResource(R.drawable.ic_station_filled);
                viewHolder.getLowerImageView().setImageResource(position == stations.size() - 1 ? 0 : blue);
                viewHolder.getStationTextView().setTextColor(resources.getColor(R.color.blue));
                viewHolder.getStationTextView().setTypeface(null, Typeface.NORMAL); // Otherwise the typeface will carry-over to other rows

                // No minutes are shown at the stop where the vehicle is.
                viewHolder.getMinutesTextView().setText("");
                viewHolder.getStatusImageView().setImageResource(route.getRouteType() == 1.0 ? R.drawable.ic_tram : R.drawable.ic_bus);

                // This must run after the filled marker and normal typeface are set above, because
                // it overrides both for alerted stations.
                if (StationUtil.hasAlert(station, stations)) {
                    viewHolder.getPearlImageView().setImageResource(R.drawable.ic_station_alert);
                    viewHolder.getStationTextView().setTypeface(null, Typeface.BOLD);
                }
                break;
            case PASSED_STATION:
                viewHolder.getUpperImageView().setImageResource(position == 0 ? 0 : grey);
                viewHolder.getPearlImageView().setImageResource(R.drawable.ic_station_grey);
                viewHolder.getLowerImageView().setImageResource(position == stations.size() - 1 ? 0 : grey);
                viewHolder.getStationTextView().setTextColor(resources.getColor(R.color.gray_light));
                viewHolder.getStationTextView().setTypeface(null, Typeface.NORMAL); // Otherwise the typeface will carry-over to other rows

                viewHolder.getMinutesTextView().setText("");
                // In the status slot, passed stops show a down arrow instead of a vehicle icon.
                viewHolder.getStatusImageView().setImageResource(R.drawable.ic_arrow_down);
                break;
            case UPCOMING_STATION:
                viewHolder.getUpperImageView().setImageResource(position == 0 ? 0 : blue);
                viewHolder.getPearlImageView().setImageResource(R.drawable.ic_station);
                viewHolder.getLowerImageView().setImageResource(position == stations.size() - 1 ? 0 : blue);
                viewHolder.getStationTextView().setTextColor(resources.getColor(R.color.blue));
                viewHolder.getStationTextView().setTypeface(null, Typeface.NORMAL); // Otherwise the typeface will carry-over to other rows

                // On a parse failure the error goes to the application's error handler, and the
                // minutes text is cleared.
                try {
                    // The minutes get an apostrophe suffix, as in the other adapters.
                    viewHolder.getMinutesTextView().setText(StationUtil.calculateMinutesToClosestStation(station) + "'");
                } catch (ParseException e) {
                    viewHolder.getMinutesTextView().setText("");
                    ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
                }
                // Clears the status icon, since a recycled row may still hold the vehicle icon or
                // the arrow.
                viewHolder.getStatusImageView().setImageResource(0);

                // As at the stopped stop, the alert marker and bold name replace the defaults set
                // just above.
                if (StationUtil.hasAlert(station, stations)) {
                    viewHolder.getPearlImageView().setImageResource(R.drawable.ic_station_alert);
                    viewHolder.getStationTextView().setTypeface(null, Typeface.BOLD);
                }
                break;
            // Any indication not handled above throws, so the whole getView call fails for that
            // row.
            default: throw new IllegalArgumentException("Type doesn't exist!");
        }

        return convertView;
    }

    /**
     * Caches the six child views of one inflated row.
     */
    private class ViewHolder {

        private final ImageView upperImageView;
        private final ImageView pearlImageView;
        private final ImageView lowerImageView;
        private final TextView stationTextView;
        private final TextView minutesTextView;
        private final ImageView statusImageView;

        private ViewHolder(final View wrapperView) {
            this.upperImageView = (ImageView) wrapperView.findViewById(R.id.pearlUpper);
            this.pearlImageView = (ImageView) wrapperView.findViewById(R.id.pearlIcon);
            this.lowerImageView = (ImageView) wrapperView.findViewById(R.id.pearlLower);
            this.stationTextView = (TextView) wrapperView.findViewById(R.id.stationName);
            // Long station names are cut in the middle, keeping both ends visible. This is set
            // once here, because every later use of the row reuses the same TextView.
            this.stationTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            this.minutesTextView = (TextView) wrapperView.findViewById(R.id.minutes);
            this.statusImageView = (ImageView) wrapperView.findViewById(R.id.stationStatus);
        }

        public ImageView getUpperImageView() {
            return upperImageView;
        }

        public ImageView getPearlImageView() {
            return pearlImageView;
        }

        public ImageView getLowerImageView() {
            return lowerImageView;
        }

        public TextView getStationTextView() {
            return stationTextView;
        }

        public TextView getMinutesTextView() {
            return minutesTextView;
        }

        public ImageView getStatusImageView() {
            return statusImageView;
        }
    }
}
