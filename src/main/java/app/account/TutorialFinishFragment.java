/*
 * Fragment that inflates the final tutorial page and attaches a separate click listener to each of
 * its two buttons, one for finishing the tutorial and one for the selection; each listener gets
 * this fragment to act on.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talradex.worldmessage.R;

/**
 * The last tutorial page: both of its buttons end the tutorial.
 */
public class TutorialFinishFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial_finish, container, false);
        view.findViewById(R.id.btn_finish_tutorial).setOnClickListener(new FinishTutorialClickListener(this));
        view.findViewById(R.id.btn_finish_selection).setOnClickListener(new FinishSelectionClickListener(this));
        return view;
    }
}
