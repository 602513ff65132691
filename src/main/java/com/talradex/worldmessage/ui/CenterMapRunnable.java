/*
 * Zooms the map out to scale 0 around the middle of the source image, using an eased animation
 * that cannot be interrupted and lasts the given number of milliseconds; MapView.centerMap queues
 * it until the image has loaded.
 */
package com.talradex.worldmessage.ui;

import android.graphics.PointF;

class CenterMapRunnable implements Runnable
{
	final MapView map;
	final long duration;
	
	CenterMapRunnable(MapView map, long duration)
	{
		this.map = map;
		this.duration = duration;
	}

	@Override
	public void run() 
	{
    	// getSWidth and getSHeight are source-image dimensions, so this centre point is in source
    	// coordinates, not view pixels.
    	PointF size = new PointF(map.mapView.getSWidth(), map.mapView.getSHeight());
    	PointF pointF = new PointF(size.x/2.0f, size.y/2.0f);
    	
    	// zoom out to scale 0, centred on the middle of the map
    	map.mapView.animateScaleAndCenter(0, pointF)
		.withDuration(duration)
		.withEasing(MarkerImageView.EASE_IN_OUT_QUAD)
		.withInterruptible(false)
		.start();
	}
}
