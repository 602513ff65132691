/*
 * Drives a MapView: it flies the camera to an area or country, shows its label once the flight
 * ends, and can clear or recenter the map. One Handler, created in onCreate, holds the delayed
 * label tasks. Each new request, reset and onPause cancel anything pending, so a stale label never
 * appears after a later move. mapView comes from onCreateView, so these methods need the view to
 * exist.
 */
package app.account;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.model.GeoPoint;
import app.model.Area;
import app.model.Country;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.ui.MapView;

import org.apache.commons.lang3.text.WordUtils;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    MapView mapView;
    private Handler handler;

    public MapFragment() {
        // Required empty public constructor
    }

    private void flyTo(GeoPoint geoPoint, float max_zoom) {
        mapView.moveToLocation(geoPoint, max_zoom, 1000L);
    }

    public void showArea(Area area) {
        handler.removeCallbacksAndMessages(null);
        setLabel(null);
        // Areas use a closer zoom (4.0) than countries (2.2).
        flyTo(new GeoPoint(area.latitude, area.longitude), 4.0F);
        // The delay matches the 1000 ms flight, so the label appears as the camera arrives.
        handler.postDelayed(new AreaLabelRunnable(this, area), 1000L);
    }

    public void showPoint(Country country) {
        handler.removeCallbacksAndMessages(null);
        setLabel(null);
        flyTo(new GeoPoint(country.latitude, country.longitude), 2.2F);
        handler.postDelayed(new CountryLabelRunnable(this, country), 1000L);
    }

    public void setLabel(String labelText) {
        // capitalizeFully lowercases the rest of each word, so "NEW ZEALAND" shows as "New
        // Zealand"; null passes through unchanged.
        mapView.setLabelText(WordUtils.capitalizeFully(labelText));
    }

    public void setAreas(List<Area> activeAreas) {
        mapView.setActiveAreas(activeAreas);
    }

    public void clearAreas() {
        mapView.setActiveAreas(new ArrayList<Area>());
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        clearAreas();
        setLabel(null);
        mapView.reset();
        mapView.centerMap(1000L);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (MapView) inflatedView.findViewById(R.id.mapview);
        return inflatedView;
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
