package com.talradex.worldmessage.ui;

import app.chat.model.GeoPoint;
import app.model.Area;

import java.util.ArrayList;
import java.util.List;

class ActiveAreasRunnable implements Runnable
{
	final MapView map;
	/**
	 * This is a raw list, and every element must be an Area or the cast below throws
	 * ClassCastException.
	 */
	final List areas;

	ActiveAreasRunnable(MapView map, List areas)
	{
		this.map = map;
		this.areas = areas;
	}

	@Override
	public void run()
	{
		// Extract double values from the area list for
		// each area that has a non-zero alert latitude
		// and alert longitude value
		List<GeoPoint> locations = new ArrayList<>();
		for (Object object : areas)
		{
			Area area = (Area) object;
			// An area with either coordinate exactly 0 is skipped, including points on the equator
			// or prime meridian.
			if (area.alertLatitude != 0 && area.alertLongitude != 0)
			{
				GeoPoint location = new GeoPoint(area.alertLatitude, area.alertLongitude);
				locations.add(location);
			}
		}
		// called even when no area qualifies, so that earlier markers are cleared
		map.mapView.setSubPinLocations(locations);
	}
}
