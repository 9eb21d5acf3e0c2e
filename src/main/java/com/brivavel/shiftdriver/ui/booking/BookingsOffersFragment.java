/*
 * Shows the driver's open ride offers in a swipe-to-refresh list. It is built like
 * BookingsCompletedFragment: a swipe fetches every ride in a background task, RideRowHelper groups
 * them, the host activity gets the whole map through RidesOffersRefreshListener, and the adapter
 * shows only the OFFERS list. refreshAdapter lets the host push in a map fetched elsewhere.
 * onAttach requires the host activity to implement RidesOffersRefreshListener, and tapping a row
 * opens BookingDetailsActivity with that ride.
 */
package com.brivavel.shiftdriver.ui.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.util.DateTimeUtils;

import java.util.List;

public class BookingsOffersFragment extends Fragment {

  private static final String TAG = BookingsOffersFragment.class.getSimpleName();

  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";

  /**
   * Cleared only after onPostExecute has loaded a non-empty result.
   */
  boolean dirty = true;

  private String mParam1;
  private String mParam2;
  private RecyclerView rv;

  /**
   * A single adapter for the fragment's lifetime; setupRecyclerView attaches it again to each
   * newly inflated RecyclerView.
   */
  private RVAdapter adapter = new RVAdapter();

  private RidesOffersRefreshListener ridesOffersRefreshListener;

  private SwipeRefreshLayout mSwipeRefreshLayout;

  public BookingsOffersFragment() {
    // Required empty public constructor
  }

  /**
   * The arguments are kept in the Bundle so they are restored when the system recreates the
   * fragment; onCreate unpacks them.
   */
  public static BookingsOffersFragment newInstance(String param1, String param2) {
    BookingsOffersFragment fragment = new BookingsOffersFragment();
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

  /**
   * Starts a background fetch; calls are not de-duplicated, so two fast refreshes run two tasks.
   */
  private void refreshData(final Activity activity) {

    (new AsyncTask<Void, Void, SimpleArrayMap<String, List<RideRow>>>() {

      // The spinner is started through post, which runs it from the layout's message queue.
      protected void onPreExecute() {
        mSwipeRefreshLayout.post(new Runnable() {
          @Override
          public void run() {
            mSwipeRefreshLayout.setRefreshing(true);
          }
        });
      }

      @Override
      protected SimpleArrayMap<String, List<RideRow>> doInBackground(Void... params) {
        // Null when any step throws, because the catch swallows everything; onPostExecute then
        // leaves the list as it was.
        SimpleArrayMap<String, List<RideRow>> rideRows = null;
        try {
          Ride[] rides = DriverAPI.rides(activity);
          rideRows = RideRowHelper.filterAcceptedOffersCompleted(rides);
          // Called on the worker thread with the map holding all three keys, before onPostExecute
          // runs.
          ridesOffersRefreshListener.ridesOffersRefresh(rideRows);
        } catch (Throwable exception) {
          // do nothing
        }
        return rideRows;
      }

      @Override
      protected void onPostExecute(SimpleArrayMap<String, List<RideRow>> rideRows) {
        // Skips updating the list if the fragment was detached during the fetch; the spinner is
        // stopped either way.
        if (getActivity() != null && isAdded()) {
          // After a successful filter the map always has 3 keys, so an empty OFFERS list still
          // clears the displayed rows.
          if (rideRows != null && rideRows.size() > 0) {
            dirty = false;
            adapter.setRideRows(rideRows.get(RideRowHelper.OFFERS));
            adapter.notifyDataSetChanged();
          }
        }
        // Stop refresh animation
        mSwipeRefreshLayout.setRefreshing(false);
      }

    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

  }

  /**
   * Lets the host apply a map it already has, choosing the OFFERS list. It calls
   * notifyDataSetChanged, so it belongs on the main thread.
   */
  public void refreshAdapter (SimpleArrayMap<String, List<RideRow>> rideRows) {

    if (rideRows != null && rideRows.size() > 0) {
      adapter.setRideRows(rideRows.get(RideRowHelper.OFFERS));
      adapter.notifyDataSetChanged();
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    // The container is passed only for layout parameters; the fragment manager attaches the view.
    View view = inflater.inflate(R.layout.rv, container, false);

    rv = (RecyclerView)view.findViewById(R.id.rv);

    setupRecyclerView(rv);

    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_red_light,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light);
    mSwipeRefreshLayout.setEnabled(true);
    // The only place this fragment starts a fetch; until a swipe or refreshAdapter, the list is
    // empty.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // This method performs the actual data-refresh operation.
        // The method calls setRefreshing(false) when it's finished.
        refreshData(getActivity());
      }
    });

    return view;
  }

  private void setupRecyclerView(RecyclerView recyclerView) {

    LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast fails with ClassCastException when the host activity lacks
    // RidesOffersRefreshListener.
    ridesOffersRefreshListener = (RidesOffersRefreshListener) activity;
  }

  class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

    /**
     * Refers to the list inside the helper's map, not to a copy; it is null until the first
     * setRideRows.
     */
    List<RideRow> rideRows;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.booking_rv_item, viewGroup, false);
      ViewHolder holder = new ViewHolder(view);
      return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

      RideRow rideRow = rideRows.get(position);

      Ride ride = rideRow.ride;

      // Divides the duration by 60 and truncates before formatting it as minutes, so 3599 gives
      // 59.98 and then 59.
      long minutesLong = Double.valueOf(ride.getDuration().doubleValue()/60.0).longValue();

      holder.txtTitle.setText(DateTimeUtils.convertMinutesToHoursMinStr(minutesLong));
      holder.txtDetail.setText(ride.getPickup().getLocation());

      // Re-attached on every bind so that a recycled holder acts on its new row.
      holder.view.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
          final Context context = v.getContext();
          Intent intent = new Intent(context, BookingDetailsActivity.class);
          // getAdapterPosition is evaluated at click time, so the extra is the ride now at that
          // row.
          intent.putExtra("ride", rideRows.get(holder.getAdapterPosition()).ride);
          TransitionsHelper.performSegue(getActivity(), 500, intent);
        }

      });

    }

    @Override
    public int getItemCount() {
      // Returns 0 while rideRows is null, which keeps onBindViewHolder from running before data
      // arrives.
      return rideRows != null ? rideRows.size() : 0;
    }

    public void setRideRows(List<RideRow> rideRows) {
      this.rideRows = rideRows;
    }

    /**
     * Keeps the child views found once when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

      public final View view;
      public final ImageView imgVehicle;
      public final TextView txtTitle;
      public final TextView txtDetail;
      public final ImageView imgRadial;

      public String pickup;
      public String dropoff;
      public String time;
      public String total;

      public ViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        imgVehicle =(ImageView)itemView.findViewById(R.id.img_vehicle);
        txtTitle = (TextView)itemView.findViewById(R.id.txt_title);
        txtDetail = (TextView)itemView.findViewById(R.id.txt_detail);
        imgRadial = (ImageView) itemView.findViewById(R.id.img_radial);
      }

    }

  }

  /**
   * The callback gets the map for all three groups, called from the background thread.
   */
  public interface RidesOffersRefreshListener {
    void ridesOffersRefresh (SimpleArrayMap<String, List<RideRow>> rideRows);
  }

}
