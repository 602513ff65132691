/*
 * Stacks a MarkerImageView world map with user pan and zoom turned off, a centred pulse image, and
 * a label beside the centre. centerMap, moveToLocation and setActiveAreas wrap their work in
 * runnables and pass them to runWhenReady. PinMoveRunnable later posts a PulseStartRunnable on the
 * shared handler, and reset() cancels it. Label methods change the TextView directly without
 * waiting for the map.
 */
package com.talradex.worldmessage.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.chat.model.GeoPoint;
import app.model.Area;
import app.support.DialogUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talradex.worldmessage.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the world map, a centred pulse image and a label. Map calls made while
 * mapView.isImageLoaded() is false are queued and run in order when onImageLoaded() is called.
 */
public class MapView extends RelativeLayout implements SubsamplingScaleImageView.OnImageEventListener
{
	private ImageView pulseView;
	private TextView labelView;
	/**
	 * Package-private so the runnables in this package can read the source size, animate the map
	 * and set markers.
	 */
	MarkerImageView mapView;
	private Context context = null;
	/**
	 * Carries the delayed pulse start; reset() removes everything posted to it.
	 */
	Handler handler;
	private Animation pulseAnimation;
	
	// actions queued until the map image is ready
	private List<Runnable> pendingActions;
	
	public MapView(Context context)
	{
		super(context);
		setup(context);
	}
	
	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}
	
	public MapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context);
	}
	
	private void setup(Context context)
	{
		this.context = context;
		// A Handler made without arguments uses the looper of the thread that builds the view.
		handler = new Handler();
		// The list is synchronized because runWhenReady adds to it while onImageLoaded() iterates it.
		// Iterating still needs the explicit lock taken in onImageLoaded().
		pendingActions = Collections.synchronizedList(new ArrayList<Runnable>());
		RelativeLayout.LayoutParams params;
		mapView = new MarkerImageView(context);
		mapView.setId(1);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mapView.setLayoutParams(params);
		mapView.setImage(ImageSource.resource(R.drawable.world_map));
		addView(mapView);

		mapView.setOnImageEventListener(this);
		// PAN_LIMIT_CENTER lets any point of the image, edges included, be moved to the view
		// centre.
		mapView.setPanLimit(MarkerImageView.PAN_LIMIT_CENTER);
		mapView.setMaxScale(6);
		// Pan and zoom are off, so the map moves only through the animations started by the
		// runnables.
		mapView.setPanEnabled(false);
		mapView.setZoomEnabled(false);
		
		pulseView = new ImageView(context);
		pulseView.setId(3);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		pulseView.setLayoutParams(params);
		pulseView.setImageResource(R.drawable.pulse_image);
		addView(pulseView);
		
		pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
		pulseView.setVisibility(View.INVISIBLE);
		
		setupLabel(context);
	}
	
	private void runWhenReady(Runnable runnable)
	{
		// When isImageLoaded() is already true, the action runs at once on the caller's thread. Otherwise it
		// waits in pendingActions.
		if (mapView.isImageLoaded()) {
			runnable.run();
		} else {
			pendingActions.add(runnable);
		}
	}
	
	private void setupLabel(Context context)
	{
		labelView = new TextView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LinearLayout layout = new LinearLayout(context);
		// The label sits RIGHT_OF this 20 px wide, horizontally centred spacer, so it starts 10 px
		// right of centre plus a 10 dp margin.
		layout.setId(1000);
		RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(20, LayoutParams.MATCH_PARENT);
		spacerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.setLayoutParams(spacerParams);
		addView(layout);

		params.addRule(RelativeLayout.RIGHT_OF, layout.getId());
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins(DialogUtils.dpToPixels(10, context), 0, 0, 0);
		labelView.setLayoutParams(params);
		labelView.setTextColor(
				ContextCompat.getColor(context, R.color.primary));
		labelView.setId(2);
		addView(labelView);
	}
	
	final void startPulse()
	{
		// Called by PulseStartRunnable once the move's duration has passed.
		pulseView.startAnimation(pulseAnimation);
	}
	
	private void stopPulse()
	{
		pulseView.clearAnimation();
	}

	/**
	 * Left empty; queued actions are released by onImageLoaded.
	 */
	@Override
	public void onReady()
	{
		

	}
	
	public void centerMap(long duration)
	{
		// The duration is in milliseconds and is passed on to the zoom-out animation.
		runWhenReady(new CenterMapRunnable(this, duration));
	}

	public void moveToLocation(GeoPoint location, float zoom, long duration)
	{
		// The pulse stops at once, even if the move itself stays queued until the image loads.
		stopPulse();
		runWhenReady(new PinMoveRunnable(this, location, zoom, duration));
	}

	@Override
	public void onPreviewLoadError(Exception e) 
	{
		
	}

	public void showLabel(String text, long duration)
	{
		// Fades the label in from fully transparent over the given milliseconds; the new text is
		// set straight away.
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(duration);
		labelView.setText(text);
		labelView.startAnimation(animation);
	}

	@Override
	public void onImageLoaded()
	{
		// Locks the list itself, the same lock its add method uses, so nothing is added during the
		// loop. Actions run in the order they were queued.
		synchronized (pendingActions) {
			for (Runnable runnable : pendingActions) {
				runnable.run();
			}
			// Cleared after the loop, so each queued action runs only once.
			pendingActions.clear();
		}
	}

	@Override
	public void onImageLoadError(Exception e)
	{
	
	}

	public void reset()
	{
		// Cancels any pulse start not yet run. pendingActions is left alone, so queued moves still
		// run once the image loads.
		handler.removeCallbacksAndMessages(null);
		stopPulse();
		// Clears only the main pin; square sub-pins stay.
		mapView.setPinLocation(null);
	}
	
	@Override
	public void onTileLoadError(Exception e)
	{
		
	}

	public void setActiveAreas(final List<Area> areaList)
	{
		// The list reference is stored and read only when the runnable runs.
		runWhenReady(new ActiveAreasRunnable(this, areaList));
	}

	public void setLabelText(String text)
	{
		// Changes the text at once, with no animation and no wait for the map.
		labelView.setText(text);
	}

}
