/*
 * Start screen that lists routes supplied by the host activity and switches between loading,
 * failure and list states while showing GPS quality. The host drives it through notifyRoutes and
 * the three notify state methods. It talks back through ListActivityCallback to refresh, open a
 * route or report destruction. Routes in the adapter survive recreation through the saved state.
 * On a new view, an empty adapter starts in the loading or failure state.
 */
package be.fenvevia.delijn.halteaankondiging.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.activities.InfoActivity;
import be.fenvevia.delijn.halteaankondiging.adapters.RoutesAdapter;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseFragment;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.utils.GpsUtil;

import java.util.ArrayList;
import java.util.List;

public class RoutesFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String ARGS_ROUTES = "routes";
	
	private ListView listView;
	private Button searchButton;
	private View headerView;
	private TextView searchRoutesTextView;
	private ImageView loadingImageView;
	private ImageView failureImageView;
	private ImageView gpsStatusImageView;
	private TextView gpsInfoTextView;

	private ListActivityCallback activityCallback;

	private RoutesAdapter adapter;
	
	/**
	 * Implemented by the host activity, which both fragments cast in onAttach. RouteDetailFragment
	 * uses only navigateToConnections; this fragment uses the other three.
	 */
	public interface ListActivityCallback {
		public void refreshRoutes();

		public void navigateToRoute(Route route, int position);
		public void navigateToConnections(Station station);
		
		public void onRoutesFragmentDetached();
	}

	public static RoutesFragment newInstance() {
		return new RoutesFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		adapter = new RoutesAdapter(getBaseActivity());
		// A first creation has no saved routes, so the adapter stays empty and onViewCreated shows
		// loading or failure.
		if (savedInstanceState != null && savedInstanceState.containsKey(ARGS_ROUTES)) {
			adapter.setRoutes(savedInstanceState.<Route>getParcelableArrayList(ARGS_ROUTES));
		}		
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.menu_main, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_routes, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		headerView = view.findViewById(R.id.header);
		searchRoutesTextView = (TextView) view.findViewById(R.id.searching);
		loadingImageView = (ImageView) view.findViewById(R.id.loading);
		failureImageView = (ImageView) view.findViewById(R.id.failure);
		gpsStatusImageView = (ImageView) view.findViewById(R.id.gpsStatus);
		gpsInfoTextView = (TextView) view.findViewById(R.id.gpsInfo);
		
		searchButton = (Button) view.findViewById(R.id.searchAgain);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only forwards the request. The visible state changes when the host calls one of
				// the notify methods.
				activityCallback.refreshRoutes();
			}
		});
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The GPS icon is set once per view here. Later changes need a call to the public
		// notifyGpsStatusViews.
		notifyGpsStatusViews();
		// An empty adapter means no routes yet, so the loading state is shown, or the failure state
		// when GPS is off and no fix can come. Otherwise the restored list is displayed.
		if (adapter.isEmpty() && GpsUtil.isGPSEnabled(getBaseActivity())) {
			notifyStartLoading();
		} else if (adapter.isEmpty()) {
			notifyLoadingFailure();
		} else {
			notifyStopLoading();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		notifyActionBarTitle();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Even after opening the info screen, the result comes from super rather than true.
			case R.id.info: 	InfoActivity.startNewIntent(getBaseActivity());		
						  		break;
			default:						
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Requires getRoutes to return an ArrayList; any other list type throws
		// ClassCastException.
		final ArrayList<Route> routes = (ArrayList<Route>) adapter.getRoutes();
		outState.putParcelableArrayList(ARGS_ROUTES, routes);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			activityCallback = (ListActivityCallback) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException("Activity must implement " + ListActivityCallback.class.getSimpleName());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// onDestroy comes before onDetach, so activityCallback is still set here.
		activityCallback.onRoutesFragmentDetached();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Periodic updates stop before leaving. RouteDetailFragment.onResume starts them again.
		LijnApplication.getRouteWatcherService().stopPeriodicLocationUpdates();
		activityCallback.navigateToRoute(adapter.getItem(position), position);
	}
	
	/**
	 * Changes only the adapter, not visibility. While the loading or failure state is shown, the
	 * list stays hidden until notifyStopLoading runs.
	 */
	public void notifyRoutes(List<Route> routes) {
		adapter.setRoutes(routes);
	}

	/**
	 * Like the other state methods, this touches view fields set in onViewCreated. Calling it
	 * earlier throws NullPointerException. Clearing the routes also means a save during loading
	 * stores an empty list.
	 */
	public void notifyStartLoading() {
		adapter.clearRoutes();
		headerView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		failureImageView.setVisibility(View.GONE);
		searchRoutesTextView.setVisibility(View.VISIBLE);
		gpsStatusImageView.setVisibility(View.VISIBLE);
		gpsInfoTextView.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		searchButton.setVisibility(View.INVISIBLE);
		loadingImageView.setVisibility(View.VISIBLE);
		loadingImageView.startAnimation(AnimationUtils.loadAnimation(getBaseActivity(), R.anim.alpha));
	}
	
	/**
	 * Keeps the adapter's routes and stops the pulsing animation started in notifyStartLoading.
	 */
	public void notifyStopLoading() {
		headerView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		failureImageView.setVisibility(View.GONE);
		searchRoutesTextView.setVisibility(View.GONE);
		gpsStatusImageView.setVisibility(View.VISIBLE);
		gpsInfoTextView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		loadingImageView.setVisibility(View.GONE);
		loadingImageView.clearAnimation();
	}
	
	/**
	 * Routes are not cleared, only hidden, so a later notifyStopLoading shows them again.
	 */
	public void notifyLoadingFailure() {
		headerView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		failureImageView.setVisibility(View.VISIBLE);
		searchRoutesTextView.setVisibility(View.INVISIBLE);
		gpsStatusImageView.setVisibility(View.VISIBLE);
		gpsInfoTextView.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.VISIBLE);
		loadingImageView.setVisibility(View.GONE);
		loadingImageView.clearAnimation();
	}
	
	/**
	 * Unlike the detail screen's menu, there is no check for a missing fix here; only the
	 * location's quality is used.
	 */
	public void notifyGpsStatusViews() {
		switch (GpsUtil.getGpsStatus(LijnApplication.getRouteWatcherService().getLastKnownLocation())) {
		case GOOD:		gpsStatusImageView.setImageResource(R.drawable.ic_gps_status_good);
						gpsInfoTextView.setText(getString(R.string.tGpsStatusGood));
						break;
		case MEDIUM:	gpsStatusImageView.setImageResource(R.drawable.ic_gps_status_medium);
						gpsInfoTextView.setText(getString(R.string.tGpsStatusMedium));
						break;
		case BAD:		gpsStatusImageView.setImageResource(R.drawable.ic_gps_status_bad);
						gpsInfoTextView.setText(getString(R.string.tGpsStatusBad));
						break;
		}
	}

	private void notifyActionBarTitle() {
		if (getBaseActivity() != null && getBaseActivity().getActionBar() != null) {
			// No up arrow here, since this is the first screen.
			getBaseActivity().getActionBar().setTitle(R.string.tTitleStart);
			getBaseActivity().getActionBar().setHomeButtonEnabled(false);
			getBaseActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}
}
