/*
 * Offers two ways to lease a number, and each opens LeaseActivity with a "LOCAL" extra: true for
 * picking a nearby number and false for picking any number. Only the "any" choice also pops the
 * activity's fragment back stack after starting the lease screen.
 */
package app.account;

import androidx.fragment.app.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.LeaseActivity;

public class RegisterNumberFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.register_number, container, false);

		RelativeLayout local = (RelativeLayout) rootView.findViewById(R.id.pick_nearby);
		local.setOnClickListener(v -> {
					Intent openLease = new Intent(getActivity(), LeaseActivity.class);
					// The extra marks this lease as a nearby one; this fragment stays on the back
					// stack.
					openLease.putExtra("LOCAL", true);
					startActivity(openLease);
				});

		RelativeLayout any = (RelativeLayout) rootView.findViewById(R.id.pick_any);
		any.setOnClickListener(v -> {
					Intent openLease = new Intent(getActivity(), LeaseActivity.class);
					openLease.putExtra("LOCAL", false);
					startActivity(openLease);
					// Popping after startActivity takes this fragment off the back stack, so the
					// screen behind it shows on return.
					getActivity().getSupportFragmentManager().popBackStack();
				});

		return rootView;
	}
}
