/*
 * Shows one read-only row per route from the list given at construction. Each row has a tram or
 * bus icon, the route number on a rounded badge in the route's own colours, a blue description and
 * a time. The list is kept by reference and read on every getCount and getView call, and this
 * adapter never calls notifyDataSetChanged itself. Rows are recycled through a view holder stored
 * as the row view's tag. The time is whole minutes from the time difference when an actual time
 * exists, and the theoretical timing text otherwise.
 */
package be.fenvevia.delijn.halteaankondiging.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.model.Route;

import java.util.List;

public class ConnectionAdapter extends BaseAdapter {

    private Context context;
    private Resources resources;

    /**
     * Held by reference, not copied, so changes made by the caller show up the next time the list
     * view asks for rows.
     */
    private List<Route> routes;

    public ConnectionAdapter(final Context context, final List<Route> routes) {
        this.context = context;
        this.resources = context.getResources();
        this.routes = routes;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Route getItem(int position) {
        return routes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a route only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes each row non-clickable and non-selectable, so
        // rows only display information.
        return false;
    }

    @SuppressLint({"InflateParams", "NewApi"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Route route = getItem(position);

        ViewHolder viewHolder;
        // A new row is inflated and its child views are looked up once into a holder kept in the
        // tag. A recycled row reads that holder back instead of searching its views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_route, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // mutate() gives this row its own copy of the drawable's state, so setting the colour does
        // not recolour the badges of other rows that share the same drawable resource.
        GradientDrawable shape = (GradientDrawable) resources.getDrawable(R.drawable.roundedcorners).mutate();
        shape.setColor(route.getBackgroundColor());

        // A route type equal to 1 shows the tram icon, and every other value shows the bus icon.
        viewHolder.getTramBusImageView().setImageResource(route.getRouteType() == 1.0 ? R.drawable.ic_tram : R.drawable.ic_bus);
        viewHolder.getNumberTextView().setText(route.getRouteNr());
        viewHolder.getNumberTextView().setTextColor(route.getForegroundColor());
        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable. The annotations on this method silence the lint warning for that
        // branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            viewHolder.getNumberTextView().setBackgroundDrawable(shape);
        } else {
            viewHolder.getNumberTextView().setBackground(shape);
        }
        viewHolder.getDescriptionTextView().setTextColor(resources.getColor(R.color.blue));
        viewHolder.getDescriptionTextView().setText(route.getDescription());

        String minutes;
        if (route.getActualTime() != null) {
            // For example, 180000 ms becomes 180 s and then 3, shown as 3'.
            minutes = Math.round(route.getTimeDifference() / 1000 / 60) + "'"; // Convert ms -> seconds -> minutes
        } else {
            // The theoretical timing string is shown as is, with no apostrophe added.
            minutes = route.getTheoreticalTiming();
        }
        viewHolder.getMinutesTextView().setText(minutes);

        return convertView;
    }

    /**
     * Caches the four child views of one inflated row, so findViewById runs only once per row
     * view.
     */
    private class ViewHolder {

        private final ImageView tramBusImageView;
        private final TextView numberTextView;
        private final TextView descriptionTextView;
        private final TextView minutesTextView;

        private ViewHolder(final View wrapperView) {
            this.numberTextView = (TextView) wrapperView.findViewById(R.id.number);
            this.descriptionTextView = (TextView) wrapperView.findViewById(R.id.description);
            this.tramBusImageView = (ImageView) wrapperView.findViewById(R.id.trambus);
            this.minutesTextView = (TextView) wrapperView.findViewById(R.id.minutes);
        }

        public ImageView getTramBusImageView() {
            return tramBusImageView;
        }

        public TextView getNumberTextView() {
            return numberTextView;
        }

        public TextView getDescriptionTextView() {
            return descriptionTextView;
        }

        public TextView getMinutesTextView() {
            return minutesTextView;
        }
    }
}
