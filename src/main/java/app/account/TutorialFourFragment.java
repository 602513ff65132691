package app.account;

import a.j.a.h;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talradex.worldmessage.R;

/**
 * A static tutorial page that only inflates tutorial_four, with no state or listeners.
 */
public class TutorialFourFragment extends h {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tutorial_four, container, false);
    }
}
