package com.brivavel.shiftdriver.ui.fleet;

import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;

/**
 * Lists the fleets the driver has asked to join and that have not answered yet, in server order.
 * Same rows as FleetsJoinedFragment; tapping a row opens its details with the pending banner.
 */
public class FleetsPendingFragment extends FleetsJoinedFragment {

	public static FleetsPendingFragment newInstance(String param1, String param2) {
		FleetsPendingFragment fragment = new FleetsPendingFragment();
		fragment.setArguments(FleetsJoinedFragment.newInstance(param1, param2).getArguments());
		return fragment;
	}

	@Override
	Fleet[] fleets() throws Exception {
		return DriverAPI.pendingFleets(getActivity());
	}

	@Override
	String requestStatus() {
		return "pending";
	}
}
