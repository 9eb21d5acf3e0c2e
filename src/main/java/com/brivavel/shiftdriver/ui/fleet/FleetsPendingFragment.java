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

/**
 * Lists the fleets the driver has asked to join and that have not answered yet, in server order.
 * Same rows as FleetsJoinedFragment; tapping a row opens its details with the pending banner.
 */
public class FleetsPendingFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = FleetsPendingFragment.class.getSimpleName();

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private RecyclerView rv;

	/**
	 * Starts true so the first onResume loads the list. Only a successful load clears it, so a
	 * failed load is retried on the next resume.
	 */
	boolean dirty = true;

	private RVAdapter adapter = new RVAdapter();

	private SwipeRefreshLayout mSwipeRefreshLayout;

	public FleetsPendingFragment() {
	}

	public static FleetsPendingFragment newInstance(String param1, String param2) {
		FleetsPendingFragment fragment = new FleetsPendingFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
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

		if (dirty) {
			refreshData();
		}
	}

	public void refreshData() {
		new AsyncTask<Void, Void, List<FleetRow>>() {

			@Override
			protected void onPreExecute() {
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
					Fleet[] arr = DriverAPI.pendingFleets(getActivity());
					rows = new ArrayList<FleetRow>(arr.length);
					for (int i = 0; i < arr.length; i++) {
						Fleet fleet = arr[i];
						FleetRow row = new FleetRow(fleet);
						rows.add(row);
					}
				} catch (Throwable e) {
					Log.e(TAG, "Error pendingFleets", e);
					rows = null;
				}
				return rows;
			}

			protected void onPostExecute(List<FleetRow> fleetRows) {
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

	class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

		List<FleetRow> fleetRows;

		class ViewHolder extends RecyclerView.ViewHolder {
			public final View view;
			public final ImageView imgFleetLogo;
			public final TextView txtTitle;
			public final TextView txtDetail;
			public final ImageView imgRadial;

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
			FleetRow fleetRow = fleetRows.get(position);
			Fleet fleet = fleetRow.fleet;
			if (!TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
				Picasso.with(holder.view.getContext())
						.load(fleet.getLogoUrlSmall()).fit()
						.transform(new CircleTransformation())
						.into(holder.imgFleetLogo);
			}
			holder.txtTitle.setText(fleet.getName());
			holder.txtDetail.setText(fleet.getAddress());

			holder.view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Context context = v.getContext();
					Intent intent = new Intent(context,
							FleetDetailsActivity.class);
					// "pending" makes the details screen show the pending-request banner.
					intent.putExtra("fleet",
							fleetRows.get(holder.getAdapterPosition())
									.getFleet());
					intent.putExtra("requestStatus", "pending");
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
			this.fleetRows = fleetRows;
		}
	}

}
