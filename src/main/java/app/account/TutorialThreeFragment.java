/*
 * Shows one tutorial page: onCreateView inflates the tutorial_three layout unattached, leaving it
 * to the fragment framework to add the view to the container.
 */
package app.account;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talradex.worldmessage.R;

public class TutorialThreeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_three, container, false);
    }
}
