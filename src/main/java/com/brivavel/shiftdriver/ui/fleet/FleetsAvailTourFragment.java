/*
 * Shows the fleets a driver can still join, nearest first when a location is known, and lets the
 * driver request an affiliation from a row. refreshData fetches the fleets on a pooled background
 * thread, wraps each in a FleetRow, sorts them when a last location exists, and hands the list to
 * the adapter on the UI thread. The accept icon posts the affiliation request, reports success to
 * the host activity, and removes that row from the same list the adapter shows. The host activity
 * must implement AffiliationRequestedListener, because onAttach casts it to that type.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.util.loc.LocationGoogleApiClientManager;

import java.util.ArrayList;
import java.util.List;

public class FleetsAvailTourFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = FleetsAvailTourFragment.class
			.getSimpleName();

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private RecyclerView rv;

	/**
	 * Stays true until a load succeeds, so onResume keeps retrying after failures. Once a load
	 * succeeds, returning to the screen does not refetch; only a swipe does.
	 */
	boolean dirty = true;

	/**
	 * Created with the fragment rather than the view, so a recreated view gets the rows already
	 * loaded.
	 */
	private RVAdapter adapter = new RVAdapter();

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Set in onAttach and called on the UI thread after a successful affiliation request.
	 */
	private AffiliationRequestedListener affiliationRequestedListener;

	public FleetsAvailTourFragment() {
	}

	/**
	 * The parameters go into the arguments bundle, which the framework keeps when it recreates the
	 * fragment.
	 */
	public static FleetsAvailTourFragment newInstance(String param1,
			String param2) {
		FleetsAvailTourFragment fragment = new FleetsAvailTourFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (dirty) {
			refreshData();
		}

	}

	/**
	 * Each call starts a separate task, so overlapping refreshes can run at once. Whichever
	 * finishes last sets the list.
	 */
	public void refreshData() {
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
		// the default serial queue.
		new AsyncTask<Void, Void, List<FleetRow>>() {

			@Override
			protected void onPreExecute() {
				// The spinner is posted to the view's queue instead of being set directly, so it
				// runs after any pending layout.
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				});
			}

			@Override
			protected List<FleetRow> doInBackground(Void... params) {
				List<FleetRow> rows;
				try {
					// This is a network call off the UI thread. Any Throwable, including a null
					// array failing at arr.length, lands in the catch.
					Fleet[] arr = DriverAPI.availFleets(getActivity());
					rows = new ArrayList<FleetRow>(arr.length);
					for (int i = 0; i < arr.length; i++) {
						rows.add(new FleetRow(arr[i]));
					}

					// Sort the list by distance to my current location
					Location loc = LocationGoogleApiClientManager.getInstance()
							.getLastLocation();
					// With no last location, the rows keep the order the server returned.
					if (loc != null) {
						FleetRowHelper.sortFleetRowsByDistance(rows, loc);
					}

				} catch (Throwable e) {
					Log.e(TAG, "Error availFleets", e);
					// null marks a failure for onPostExecute. An empty list counts as success and
					// just shows no rows.
					rows = null;
				}
				return rows;
			}

			protected void onPostExecute(List<FleetRow> fleetRows) {
				if (fleetRows != null) {
					dirty = false;
					adapter.setFleetRows(fleetRows);
					adapter.notifyDataSetChanged();
				} else if (isAdded()) {
					// Show snackbar with error
					SnackbarHelper
							.createSnackbarError(
									getActivity(),
									getString(R.string.please_try_again));
				}

				// The spinner is cleared on both success and failure.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_fleets_avail_tour,
				container, false);

		// Setup RecyclerView
		rv = (RecyclerView) view.findViewById(R.id.rv);
		setupRecyclerView(rv);

		// Setup SwipeToRefresh
		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright,
				android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light);
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshData();
					}
				});

		// Setup Fleet Manager text
		TextView txtFleetMgr = (TextView) view
				.findViewById(R.id.txt_fleet_mgr);
		txtFleetMgr.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			}
		});

		return view;
	}

	private void setupRecyclerView(RecyclerView recyclerView) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				recyclerView.getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement the interface.
		this.affiliationRequestedListener = (AffiliationRequestedListener) activity;
	}

	/**
	 * Implemented by the host activity to receive each affiliation the server creates.
	 */
	public interface AffiliationRequestedListener {
		public void affiliationRequested(Affiliation affiliation);
	}

	/**
	 * Holds the list reference given by setFleetRows, not a copy, so the accept handler's removals
	 * change what is displayed. A null list counts as zero items, so binding before the first load
	 * shows nothing.
	 */
	class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

		List<FleetRow> fleetRows;

		class ViewHolder extends RecyclerView.ViewHolder {
			public final View view;
			public final ImageView imgFleetLogo;
			public final TextView txtTitle;
			public final TextView txtDetail;
			public final ImageView imgAccept;
			public String total;
			public String pickup;
			public String dropoff;
			public String time;

			public ViewHolder(View view) {
				super(view);
				this.view = view;
				imgFleetLogo = (ImageView) view.findViewById(R.id.img_fleet_logo);
				txtTitle = (TextView) view.findViewById(R.id.txt_title);
				txtDetail = (TextView) view.findViewById(R.id.txt_detail);
				imgAccept = (ImageView) view.findViewById(R.id.img_accept);
				// Only this list shows the accept icon on the shared row layout.
				imgAccept.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
				int viewType) {
			// Create a new view.
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.fleet_rv_item, viewGroup, false);

			ViewHolder vh = new ViewHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// fleetRow is captured so the accept handler can find the row again by indexOf after
			// positions have shifted.
			final FleetRow fleetRow = fleetRows.get(position);
			final Fleet fleet = fleetRow.fleet;

			holder.txtTitle.setText(fleet.getName());
			holder.txtDetail.setText(fleet.getAddress());

			holder.imgAccept.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A row being removed has no position any more.
					if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
						return;
					}

					// Started before the request and stopped first thing in onPostExecute,
					// whatever the outcome.
					App.INSTANCE.startProgressBar(v.getContext());

					new AsyncTask<Void, Void, Affiliation>() {

						@Override
						protected Affiliation doInBackground(Void... params) {
							// The id comes from the captured fleet, not from a position, so it
							// stays correct if rows move while waiting.
							Long fleetIdSeleected = fleet.getId();

							Affiliation affiliation;

							try {
								affiliation = DriverAPI.createAffiliation(
										getActivity(), fleetIdSeleected);
							} catch (Throwable e) {
								Log.e(TAG, "Error createFleetAffiliation", e);
								// null tells onPostExecute the request failed.
								affiliation = null;
							}

							return affiliation;
						}

						// On failure, the snackbar is shown only while the fragment is attached,
						// since getActivity and getString need a host.
						protected void onPostExecute(Affiliation affiliation) {
							App.INSTANCE.stopProgressBar();

							// On success the listener is told first, then the row is removed. The
							// row is looked up now, as other rows may have gone, or the list been
							// reloaded, while the request ran. The following rows are notified so
							// they rebind at their new positions.
							if (affiliation != null) {
								affiliationRequestedListener
										.affiliationRequested(affiliation);

								final int index = fleetRows.indexOf(fleetRow);
								if (index >= 0) {
									fleetRows.remove(index);
									adapter.notifyItemRemoved(index);
									// Example: with 5 rows, removing index 1 leaves 4 rows, so
									// notifyItemRangeChanged(1, 4) rebinds the four rows now at
									// positions 1 to 4.
									adapter.notifyItemRangeChanged(
											index,
											fleetRows.size());
								}
							} else if (isAdded()) {
								// Show snackbar with error
								SnackbarHelper
										.createSnackbarError(
												getActivity(),
												getString(R.string.please_try_again));
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null,
							null);

				}
			});

			holder.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap on a row already removed from the list is ignored.
					if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
						return;
					}
					Context context = v.getContext();
					Intent intent = new Intent(context,
							FleetDetailsActivity.class);
					// The fleet is read at the current adapter position, because removals may have
					// moved this holder since it was bound.
					intent.putExtra("fleet",
							fleetRows.get(holder.getAdapterPosition())
									.getFleet());
					// Tells the details screen the fleet came from the available list.
					intent.putExtra("requestStatus", "avail");
					TransitionsHelper.performSegue(getActivity(),
							500, intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return fleetRows != null ? fleetRows.size() : 0;
		}

		public void setFleetRows(List<FleetRow> fleetRows) {
			// Replaces the reference only. The caller must notify the adapter afterwards.
			this.fleetRows = fleetRows;
		}

	}
}
