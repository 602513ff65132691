/*
 * Callback of the area list request for LeaseFragment. On success it orders the areas, passes each
 * one that is not a mobile area to the fragment, and stores the filtered list on the fragment and
 * on its controller. The coordinates given at construction choose between distance order and
 * natural order.
 */
package app.account;

import android.view.View;

import app.device.api.ApiRequest;
import app.model.Area;
import api.response.AreasResponse;
import api.response.BaseResponse;

import com.talradex.worldmessage.R;

import java.util.Collections;
import java.util.List;

/**
 * Handles the area list reply; the progress indicator is hidden on success, on an empty list and
 * on error.
 */
class AreasResultListener implements ApiRequest.ResultCallback {

	final LeaseFragment owner;
	final double latitude;
	final double longitude;

	AreasResultListener(LeaseFragment owner, double latitude, double longitude) {
		this.owner = owner;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void onResult(ApiRequest.ResultCode resultCode, BaseResponse response) {
		switch (resultCode) {
			case Success:
				List<Area> areas = ((AreasResponse) response).getAreas();
				if (areas != null && areas.size() > 0) {
					// Distance order is used only for a local lookup where neither coordinate
					// equals this value; otherwise the areas keep their natural order.
					if (owner.local && latitude != Float.MIN_VALUE && longitude != Float.MIN_VALUE) {
						Collections.sort(areas, owner.new DistanceComparator(latitude, longitude));
					} else {
						Collections.sort(areas);
					}
					for (int i = 0; i < areas.size(); i++) {
						Area area = areas.get(i);
						String description = area.description;
						if (!description.toLowerCase().contains("mobile")) {
							// The second argument is true only for the last index, e.g. for three
							// areas only at i == 2; after a removal it is measured against the
							// shrunken list.
							owner.addArea(area, i == (areas.size() - 1));
						} else {
							// Mobile areas are not offered
							areas.remove(i);
							// Step back so the element that shifted into slot i is not skipped.
							i--;
						}
					}
					// A null or empty list skips this block, so the no-areas view keeps its
					// visibility and owner.areas stays unchanged.
					owner.rootView.findViewById(R.id.no_areas_available).setVisibility(View.GONE);
					owner.areas = areas;
					owner.controller.setAreas(areas);
				}
				break;
			default:
				owner.handleError("loadCountryAreas", resultCode);
				break;
		}
		// Runs after every result code, including the empty-list case.
		owner.hideProgress();
	}
}
