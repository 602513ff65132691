/*
 * Shows a raw text resource, whose id comes from the "CONTENT" argument, in a scrollable text
 * view, with the text read by LicenseReader. Arguments must be set, since getArguments() is read
 * without a null check.
 */
package app.account;

import androidx.fragment.app.Fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talradex.worldmessage.R;

public class LicenseFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View rootview = inflater.inflate(R.layout.fragment_licence, container, false);

		int license = getArguments().getInt("CONTENT");

		TextView tv =  rootview.findViewById(R.id.licenseText);

		// The resource is read through the container's context, so a null container would throw
		// here.
		String licenseText = LicenseReader.readRawResource(container.getContext(), license);

		tv.setMovementMethod(new ScrollingMovementMethod());

		tv.setText(licenseText);

		return rootview;
	}
}
