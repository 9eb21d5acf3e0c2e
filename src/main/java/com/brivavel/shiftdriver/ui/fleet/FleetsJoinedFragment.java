/*
 * Lists the fleets a driver is affiliated with in a swipe-to-refresh list, with a circular logo,
 * name and address per row; tapping a row opens FleetDetailsActivity. refreshData pulls the fleets
 * through fleets() on a pooled background thread, wraps each in a FleetRow and hands the list to
 * the adapter on the UI thread. The click handler tags the intent with requestStatus(). Both hooks
 * are package-private, so a subclass in this package can change the source and the tag while
 * reusing the rest. The dirty flag is cleared only by a successful load that arrives while the
 * fragment is attached.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FleetsJoinedFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = FleetsJoinedFragment.class.getSimpleName();

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private RecyclerView rv;

	/**
	 * True until an attached, successful load, so onResume retries after failures or results that
	 * arrived while detached.
	 */
	boolean dirty = true;

	/**
	 * Created with the fragment, so its rows survive view recreation.
	 */
	private RVAdapter adapter = new RVAdapter();

	private SwipeRefreshLayout mSwipeRefreshLayout;

	public FleetsJoinedFragment() {
	}

	/**
	 * Parameters are stored in the arguments bundle, which the framework keeps when it recreates
	 * the fragment.
	 */
	public static FleetsJoinedFragment newInstance(String param1, String param2) {
		FleetsJoinedFragment fragment = new FleetsJoinedFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The fleets this tab lists; FleetsPendingFragment lists the pending ones.
	 */
	Fleet[] fleets() throws Exception {
		// Network call that may throw. refreshData runs it on a background thread and treats any
		// Throwable as a failure.
		return DriverAPI.affiliatedFleets(getActivity());
	}

	/**
	 * Which list a row came from, for the details screen.
	 */
	String requestStatus() {
		// Sent as the "requestStatus" extra with each tapped fleet.
		return "joined";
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
	public void onResume() {
		super.onResume();

		// Reloads only while dirty. Otherwise a swipe is needed to fetch again.
		if (dirty) {
			refreshData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Each call starts its own task. Overlapping refreshes can both finish, and the last one's
	 * rows win.
	 */
	public void refreshData() {
		new AsyncTask<Void, Void, List<FleetRow>>() {

			@Override
			protected void onPreExecute() {
				// Posted rather than set directly, so the spinner update runs after any pending
				// layout of the view.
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
					// Goes through fleets(), so an override changes the source. Rows keep the
					// returned order, with no sorting here.
					Fleet[] arr = fleets();
					rows = new ArrayList<FleetRow>(arr.length);
					for (int i = 0; i < arr.length; i++) {
						rows.add(new FleetRow(arr[i]));
					}
				} catch (Throwable e) {
					Log.e(TAG, "Error affiliatedFleets", e);
					// null marks a failure, distinct from an empty list, which is shown as no
					// rows.
					rows = null;
				}
				return rows;
			}

			protected void onPostExecute(List<FleetRow> fleetRows) {
				// The list and snackbar are touched only while attached. A detached result is
				// dropped and dirty stays true, so the next onResume loads again.
				if ((getActivity() != null) && (isAdded() == true)) {
					if (fleetRows != null) {
						dirty = false;
						adapter.setFleetRows(fleetRows);
						adapter.notifyDataSetChanged();
					} else {
						// Show snackbar with error
						SnackbarHelper.createSnackbarError(getActivity(),
								getString(R.string.please_try_again));
					}
				}

				// Runs whether or not the fragment is attached, so the spinner always stops.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.rv, container, false);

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

		return view;
	}

	private void setupRecyclerView(RecyclerView recyclerView) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				recyclerView.getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Displays the list reference set by setFleetRows. A null list counts as zero items, so
	 * binding before the first load shows nothing.
	 */
	class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

		List<FleetRow> fleetRows;

		class ViewHolder extends RecyclerView.ViewHolder {
			public final View view;
			public final ImageView imgFleetLogo;
			public final TextView txtTitle;
			public final TextView txtDetail;
			public final ImageView imgRadial;
			public String total;
			public String pickup;
			public String dropoff;
			public String time;

			public ViewHolder(View view) {
				super(view);
				this.view = view;
				imgFleetLogo = (ImageView) view
						.findViewById(R.id.img_fleet_logo);
				txtTitle = (TextView) view.findViewById(R.id.txt_title);
				txtDetail = (TextView) view.findViewById(R.id.txt_detail);
				imgRadial = (ImageView) view.findViewById(R.id.img_radial);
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
		public void onBindViewHolder(final RVAdapter.ViewHolder holder,
				int position) {
			// The position comes from RecyclerView and is within getItemCount, so the list is
			// non-null here.
			FleetRow fleetRow = fleetRows.get(position);
			Fleet fleet = fleetRow.fleet;
			// A logo is requested when a small logo URL is present, else the placeholder, so a
			// recycled row drops the previous fleet's logo. Picasso fits it to the view and applies
			// CircleTransformation.
			if (!TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
				Picasso.with(holder.view.getContext())
						.load(fleet.getLogoUrlSmall()).fit()
						.transform(new CircleTransformation())
						.into(holder.imgFleetLogo);
			} else {
				Picasso.with(holder.view.getContext())
						.load(R.drawable.ph_fleet_big).fit()
						.transform(new CircleTransformation())
						.into(holder.imgFleetLogo);
			}
			// Name and address are rebound on every bind, overwriting whatever a recycled view
			// showed.
			holder.txtTitle.setText(fleet.getName());
			holder.txtDetail.setText(fleet.getAddress());

			holder.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent = new Intent(context,
							FleetDetailsActivity.class);
					// getAdapterPosition is read at tap time, so the fleet matches the row as
					// currently laid out. requestStatus() tells the details screen which list it
					// came from.
					intent.putExtra("fleet",
							fleetRows.get(holder.getAdapterPosition())
									.getFleet());
					intent.putExtra("requestStatus", requestStatus());
					TransitionsHelper.performSegue(getActivity(),
							500, intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			// A null list, before the first successful load, reports zero rows.
			return fleetRows != null ? fleetRows.size() : 0;
		}

		/**
		 * Swaps the reference without notifying. refreshData calls notifyDataSetChanged right
		 * after.
		 */
		public void setFleetRows(List<FleetRow> fleetRows) {
			this.fleetRows = fleetRows;
		}
	}

}
