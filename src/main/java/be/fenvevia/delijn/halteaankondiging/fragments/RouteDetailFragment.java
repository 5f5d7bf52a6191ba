/*
 * Shows the stations of one route as a list under a header in the route's colours, and ties that
 * list to the shared route watcher service. onCreate hands the stations to the service, starts
 * watching and seeds the closest and next station from the last known location. While the view
 * exists, the service calls locationUpdated, which refreshes the rows and the GPS-quality menu
 * icon and scrolls near the closest station. A row tap opens an options dialog targeted at this
 * fragment. Its result, read in onActivityResult, sets or clears the destination station, or asks
 * the host activity for connections of the tapped row.
 */
package be.fenvevia.delijn.halteaankondiging.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.adapters.RouteDetailAdapter;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseFragment;
import be.fenvevia.delijn.halteaankondiging.dialogs.StationOptionsDialog;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.services.RouteWatcherService;
import be.fenvevia.delijn.halteaankondiging.utils.GpsUtil;
import be.fenvevia.delijn.halteaankondiging.utils.StationUtil;

import java.util.ArrayList;
import java.util.List;

public class RouteDetailFragment extends BaseFragment implements RouteWatcherService.LocationWatcherCallback, RouteWatcherService.GpsStatusChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Public, unlike the other keys. It names the boolean extra read from the result Intent in
	 * onActivityResult.
	 */
	public static final String ARGS_GET_OFF = "getOff";
	private static final String ARGS_STATIONS = "stations";
	private static final String ARGS_ROUTE = "route";
	private static final String ARGS_SELECTED_STATION = "selectedStation";

	private ListView listView;
	
	private RouteDetailAdapter adapter;
	private List<Station> stations;
	private Route route;
	private StationOptionsDialog stationOptionsDialog;
	private RoutesFragment.ListActivityCallback activityCallback;
	
	/**
	 * Index of the last tapped row. onItemClick sets it, onActivityResult reads it, and it is kept
	 * across recreation.
	 */
	private int selectedStation;
	/**
	 * Closest-station index the list last scrolled to. It starts at 0 and is not saved, so the
	 * first update after recreation may scroll again.
	 */
	private int currentSelected;
	
	/**
	 * The list is cast to ArrayList to fit in the Bundle, so callers must pass an ArrayList or get
	 * a ClassCastException.
	 */
	public static RouteDetailFragment newInstance(List<Station> stations, Route route) {
		final Bundle args = new Bundle();
		args.putParcelableArrayList(ARGS_STATIONS, (ArrayList<Station>) stations);
		args.putParcelable(ARGS_ROUTE, route);
		final RouteDetailFragment fragment = new RouteDetailFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		// After recreation the saved state is used, not the arguments. onSaveInstanceState writes
		// these keys, and the tapped row, which an open options dialog still answers for.
		if (savedInstanceState == null) {
			stations = getArguments().getParcelableArrayList(ARGS_STATIONS);
			route = getArguments().getParcelable(ARGS_ROUTE);
		} else {
			stations = savedInstanceState.getParcelableArrayList(ARGS_STATIONS);
			route = savedInstanceState.getParcelable(ARGS_ROUTE);
			selectedStation = savedInstanceState.getInt(ARGS_SELECTED_STATION);
		}
		
		adapter = new RouteDetailAdapter(getBaseActivity(), stations, route);
		
		LijnApplication.getRouteWatcherService().setStations(stations);
		LijnApplication.getRouteWatcherService().startWatching();
		
		// The next station is the one after the closest. With five stations and the closest at
		// index 2, the next is index 3. With the closest at index 4 (last), 4 < 4 fails and the
		// next is null. If the closest is not in the list, indexOf gives -1 and the first station
		// becomes the next.
		final Station closestStation = StationUtil.defineClosestStation(stations, LijnApplication.getRouteWatcherService().getLastKnownLocation());
		LijnApplication.getRouteWatcherService().setClosestStation(closestStation);
		LijnApplication.getRouteWatcherService().setNextStation(stations.indexOf(closestStation) < stations.size() - 1 ? 
				stations.get(stations.indexOf(closestStation) + 1) : null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Rebuilt on each invalidateOptionsMenu from notifyMenu or notifyGpsStatusChanged. Without
		// a fix the bad icon shows whatever the location's quality.
		if (!LijnApplication.getRouteWatcherService().isGPSFix()) {
			inflater.inflate(R.menu.menu_gps_bad, menu);
		} else {
			switch (GpsUtil.getGpsStatus(LijnApplication.getRouteWatcherService().getLastKnownLocation())) {
			case GOOD:		inflater.inflate(R.menu.menu_gps_good, menu); 
							break;
			case MEDIUM:	inflater.inflate(R.menu.menu_gps_medium, menu);
							break;
			case BAD:		inflater.inflate(R.menu.menu_gps_bad, menu);
							break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow enabled in notifyActionBarTitle acts as the back button.
			case android.R.id.home:
				getBaseActivity().onBackPressed();
				return true;
				
			default: return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route_details, container,
				false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is examined; the request code given to the dialog is ignored. Case
		// 0 needs a non-null Intent.
		switch (resultCode) {
		case 0:
			// true makes the tapped row the destination and resets the notified flag. false clears
			// the destination and marks the user as notified. Either way the rows are redrawn to
			// show the change.
			if (data.getBooleanExtra(ARGS_GET_OFF, false)) {
				LijnApplication.getRouteWatcherService().setNotifiedUser(false);
				LijnApplication.getRouteWatcherService().setDestinationStation(adapter.getItem(selectedStation));
				
				adapter.notifyDataSetChanged();
			} else {
				LijnApplication.getRouteWatcherService().setNotifiedUser(true);
				LijnApplication.getRouteWatcherService().setDestinationStation(null);
				
				adapter.notifyDataSetChanged();
			}
			
			break;
			
		case 1:
			// Uses the row saved in onItemClick, so it still matches after recreation.
			activityCallback.navigateToConnections(stations.get(selectedStation));
			
			break;
			
		default: break;
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		LijnApplication.getRouteWatcherService().registerGpsStatusChangeListener(this);
		LijnApplication.getRouteWatcherService().getLocationWatcherCallbacks().add(this);
		
		final View headerView = view.findViewById(R.id.header);
		headerView.setBackgroundResource(R.color.gray_normal);
		final TextView descriptionTextView = (TextView) headerView.findViewById(R.id.description);
		descriptionTextView.setText(route.getDescription());
		// mutate() gives this drawable its own state, so colouring it leaves other uses of the
		// same resource unchanged.
		final GradientDrawable shape = (GradientDrawable) getBaseActivity().getResources().getDrawable(R.drawable.roundedcorners).mutate();
		shape.setColor(route.getBackgroundColor());
		final View vwRoute = headerView.findViewById(R.id.vwLijn);
		// setBackground exists only from JELLY_BEAN, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			vwRoute.setBackgroundDrawable(shape);
		} else {
			vwRoute.setBackground(shape);
		}
		final TextView numberTextView = (TextView) headerView.findViewById(R.id.number);
		numberTextView.setText(route.getRouteNr());
		numberTextView.setTextColor(route.getForegroundColor());
		
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// One dialog per view. Because this fragment is its target, its result arrives in
		// onActivityResult.
		stationOptionsDialog = StationOptionsDialog.newInstance();
		stationOptionsDialog.setTargetFragment(this, 11123);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Stops locationUpdated from running after listView is gone. The GPS status listener
		// registered in onViewCreated stays registered.
		LijnApplication.getRouteWatcherService().getLocationWatcherCallbacks().remove(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedStation = position;
		
		if (!stationOptionsDialog.isAdded()) {
			// A row counts as passed when the closest station's index is at or beyond it. With the
			// closest at 4, row 3 is passed and row 5 is not. If the closest is not in the list,
			// -1 marks no row as passed.
			stationOptionsDialog.setStationPassed(stations.indexOf(LijnApplication.getRouteWatcherService().getClosestStation()) >= position);
			stationOptionsDialog.setStation(stations.get(position));
			stationOptionsDialog.show(getBaseActivity().getSupportFragmentManager(), "dialog-tag");
		}
	}
	
	@Override
	public void locationUpdated() {
		notifyMenu();
		adapter.notifyDataSetChanged();
		// Scrolls only when the closest index changes, keeping up to three rows above it. Index 7
		// scrolls to row 4. Index 2 gives -1, which is clamped to 0.
		if (currentSelected != stations.indexOf(LijnApplication.getRouteWatcherService().getClosestStation())) {
			currentSelected = stations.indexOf(LijnApplication.getRouteWatcherService().getClosestStation());
			listView.setSelection(currentSelected - 3 > 0 ? currentSelected - 3 : 0);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Same ArrayList cast as newInstance.
		outState.putParcelableArrayList(ARGS_STATIONS, (ArrayList<Station>) stations);
		outState.putParcelable(ARGS_ROUTE, route);
		outState.putInt(ARGS_SELECTED_STATION, selectedStation);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host must implement the callback, because case 1 of onActivityResult calls
			// navigateToConnections.
			activityCallback = (RoutesFragment.ListActivityCallback) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException("Activity must implement " + RoutesFragment.ListActivityCallback.class.getSimpleName());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		notifyActionBarTitle();

		// Restarted on every resume. RoutesFragment stops these updates when a route is tapped.
		LijnApplication.getRouteWatcherService().startPeriodicUpdates();
		
		// A shortest distance above 2000 asks whether the user is still moving. The positive
		// button only closes the dialog; the negative one leaves the screen.
		if (LijnApplication.getRouteWatcherService().calculateShortestDistance() > 2000) {
			new AlertDialog.Builder(getBaseActivity())
					.setTitle(getString(R.string.tStillMovingTitle))
					.setMessage(getString(R.string.tStillMovingMessage))
					.setPositiveButton(
							getString(R.string.tStillMovingPositive),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
					.setNegativeButton(
							getString(R.string.tStillMovingNegative),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									getBaseActivity().onBackPressed();
								}
							}).show();
		}
	}

	/**
	 * Runs only while the activity reports itself active, so no menu rebuild happens in the
	 * background.
	 */
	public void notifyGpsStatusChanged() {
		if (getBaseActivity() != null && getBaseActivity().isActive()) {
			getBaseActivity().invalidateOptionsMenu();
		}
	}
	
	private void notifyActionBarTitle() {
		if (getBaseActivity() != null && getBaseActivity().getActionBar() != null) {
			getBaseActivity().getActionBar().setTitle(R.string.tTitleDetail);
			getBaseActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			getBaseActivity().getActionBar().setHomeButtonEnabled(true);
		}
	}
	
	/**
	 * Called on every location update so the GPS icon follows the latest fix.
	 */
	public void notifyMenu() {
		if (getBaseActivity() != null) {
			getBaseActivity().invalidateOptionsMenu();
		}
	}
}
