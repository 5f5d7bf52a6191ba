/*
 * Lists routes as rows with a tram or bus icon, a route number badge in the route's colours and a
 * blue description, without any time. It starts empty. setRoutes swaps in a new list and
 * clearRoutes empties the current one, and both then call notifyDataSetChanged so the attached
 * list redraws. getRoutes returns the live list, not a copy. Rows keep BaseAdapter's default
 * enabled state, so they can be clicked.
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

import java.util.ArrayList;
import java.util.List;

public class RoutesAdapter extends BaseAdapter {

    private Context context;
    private Resources resources;

    private List<Route> routes;

    public RoutesAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();

        // An empty list makes getCount return 0 until setRoutes is called.
        this.routes = new ArrayList<>();
    }

    /**
     * The list is stored by reference, so later changes made elsewhere appear only after another
     * notify call. A null list would make getCount throw.
     */
    public void setRoutes(List<Route> routes) {
        this.routes = routes;
        notifyDataSetChanged();
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Clears the list in place, which also empties the caller's list that was passed to setRoutes.
     * A list that does not support clear throws UnsupportedOperationException.
     */
    public void clearRoutes() {
        this.routes.clear();
        notifyDataSetChanged();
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
        // The position is used as the id, so it is stable only while the order stays the same.
        return position;
    }

    @SuppressLint({"InflateParams", "NewApi"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated with its holder in the tag, and a recycled row reuses that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_route, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Route route = getItem(position);

        // Route type 1 gets the tram icon, and any other value gets the bus icon.
        viewHolder.getTramBusImageView().setImageResource(route.getRouteType() == 1.0 ? R.drawable.ic_tram : R.drawable.ic_bus);

        // mutate() keeps this row's badge colour from spreading to other rows that share the
        // drawable.
        GradientDrawable shape = (GradientDrawable) resources.getDrawable(R.drawable.roundedcorners).mutate();
        shape.setColor(route.getBackgroundColor());

        viewHolder.getNumberTextView().setTextColor(route.getForegroundColor());
        viewHolder.getNumberTextView().setText(route.getRouteNr());
        // setBackground needs API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            viewHolder.getNumberTextView().setBackgroundDrawable(shape);
        } else {
            viewHolder.getNumberTextView().setBackground(shape);
        }
        viewHolder.getDescriptionTextView().setTextColor(resources.getColor(R.color.blue));
        viewHolder.getDescriptionTextView().setText(route.getDescription());

        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter. It caches the three child views of
     * one row.
     */
    private static class ViewHolder {

        private final TextView numberTextView;
        private final TextView descriptionTextView;
        private final ImageView tramBusImageView;

        private ViewHolder(final View wrapperView) {
            this.numberTextView = (TextView) wrapperView.findViewById(R.id.number);
            this.descriptionTextView = (TextView) wrapperView.findViewById(R.id.description);
            this.tramBusImageView = (ImageView) wrapperView.findViewById(R.id.trambus);
        }

        public TextView getNumberTextView() {
            return numberTextView;
        }

        public TextView getDescriptionTextView() {
            return descriptionTextView;
        }

        public ImageView getTramBusImageView() {
            return tramBusImageView;
        }
    }
}
