/*
 * Draws markers on the subsampled map image: one pin and any number of square sub-pins. GeoPoint
 * locations are projected with GeoProjection against the image's source size and stored in source
 * coordinates. onDraw converts them to view coordinates every frame, so markers follow the current
 * scale and position. Each setter calls invalidate to redraw. Marker bitmaps are loaded once in
 * initialize and scaled to the screen density.
 */
package com.talradex.worldmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import app.chat.model.GeoPoint;
import app.support.GeoProjection;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talradex.worldmessage.R;

import java.util.ArrayList;
import java.util.List;

public class MarkerImageView extends SubsamplingScaleImageView
{
	private PointF pinLocation;
	private Bitmap pinBitmap;
	private Bitmap squareBitmap;
	private List<PointF> subPinLocations;
	private Paint paint;
	
	public MarkerImageView(Context context)
	{
		this(context, null);
	}
	
	public MarkerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
		
		// Lets the library decode image tiles in parallel.
		super.setParallelLoadingEnabled((true));
	}
	
	private Bitmap loadScaledBitmap(int resourceId)
	{
		// Scale bitmap based on system density
		int density = getResources().getDisplayMetrics().densityDpi;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		// At 480 dpi the bitmap keeps its decoded size; at 240 dpi the factor is 0.5, so a 64 px
		// bitmap becomes 32 px.
		float scaleFactor = density / 480f;
		return Bitmap.createScaledBitmap(bitmap,
				Math.round(bitmap.getWidth() * scaleFactor),
				Math.round(bitmap.getHeight() * scaleFactor), true);
	}
	
	private void drawMarker(Canvas canvas, PointF location, Bitmap bitmap)
	{
		// Translate source (full image) coords to screen coords
		PointF sPoint = sourceToViewCoord(location);
		// Offsets by half the bitmap size to centre the marker on the point; a 32 px bitmap is
		// moved back by 16 px.
		canvas.drawBitmap(bitmap,
				sPoint.x - bitmap.getWidth() / 2,
				sPoint.y - bitmap.getHeight() / 2, paint);
	}
	
	private void initialize()
	{
		subPinLocations = new ArrayList<PointF>();
		paint = new Paint();
		paint.setAntiAlias(true);
		
		pinBitmap = loadScaledBitmap(R.drawable.pin);
		squareBitmap = loadScaledBitmap(R.drawable.square);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Markers are drawn only when isImageLoaded() returns true.
		if (!isImageLoaded()) {
			return;
		}
		
		// The pin is drawn before the sub-pins, so squares that overlap it appear on top.
		if (pinLocation != null) {
			drawMarker(canvas, pinLocation, pinBitmap);
		}
		
		for (PointF p : subPinLocations) {
			drawMarker(canvas, p, squareBitmap);
		}
	}

	public void setPinLocation(GeoPoint location)
	{
		// A null location removes the pin; MapView.reset uses this.
		if (location == null) {
			pinLocation = null;
			invalidate();
			return;
		}
		
		PointF size = new PointF(getSWidth(), getSHeight());
		pinLocation = GeoProjection.project(size, location);
		invalidate();
	}
	
	public void setSubPinLocations(List<GeoPoint> locations)
	{
		PointF size = new PointF(getSWidth(), getSHeight());
		// The old sub-pins are replaced, so an empty list removes them all.
		subPinLocations.clear();
		for (GeoPoint location : locations) {
			// convert case from DTO object to point to be placed by canvas
			PointF point = GeoProjection.project(size, location);
			subPinLocations.add(point);
		}
		invalidate();
	}
}
