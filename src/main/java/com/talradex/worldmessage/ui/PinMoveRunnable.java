/*
 * Animates the map to the given zoom centred on a projected location, places the pin at once, and
 * posts a pulse start on the map's handler after the same duration. MapView.moveToLocation queues
 * this until the image has loaded.
 */
package com.talradex.worldmessage.ui;

import android.graphics.PointF;

import app.chat.model.GeoPoint;
import app.support.GeoProjection;

class PinMoveRunnable implements Runnable
{
	final MapView map;
	final GeoPoint location;
	final float zoom;
	final long duration;

	PinMoveRunnable(MapView map, GeoPoint location, float zoom, long duration)
	{
		this.map = map;
		this.location = location;
		this.zoom = zoom;
		this.duration = duration;
	}

	@Override
	public void run()
	{
		// Projected against the source size the same way setPinLocation does, so the animation
		// centre and the pin match.
		PointF pointF = GeoProjection.project(new PointF(map.mapView.getSWidth(),
				map.mapView.getSHeight()), location);

		map.mapView.animateScaleAndCenter(zoom, pointF)
		.withDuration(duration)
		.withEasing(MarkerImageView.EASE_IN_OUT_QUAD)
		.withInterruptible(false)
		.start();
		
		// The pin is set when the move starts, not when it ends.
		map.mapView.setPinLocation(location);
		
		// start the pulse once the move animation has had time to finish
		map.handler.postDelayed(new PulseStartRunnable(this), duration);
	}
}
