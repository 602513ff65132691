/*
 * Shows one explanation row for each requested permission that has a rationale in resources, plus
 * two buttons: one opens this app's system settings page and the other goes back. newInstance
 * stores the permission list under the "permisssionList" key, onCreate reads it back, and
 * onCreateView iterates it. Rationales are built lazily from three parallel string arrays into a
 * map from permission name to one title→rationale pair.
 */
package app.account;

import androidx.fragment.app.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talradex.worldmessage.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionsExplanationFragment extends Fragment
{
    // VARIABLES
    private View rootView = null;
    private ArrayList<String> permissionList;
    /**
     * Filled on the first call to getRationales and reused afterwards; keys are permission
     * strings.
     */
    Map<String, Map<String,String>> rationaleMap;

    // STATIC
    public static PermissionsExplanationFragment newInstance(final ArrayList<String> permissions)
    {
        final Bundle b = new Bundle();
        b.putStringArrayList("permisssionList", permissions);

        final PermissionsExplanationFragment f = new PermissionsExplanationFragment();
        f.setArguments(b);

        return f;
    }

    // FEATURES
    private Map<String, Map<String,String>> getRationales()
    {
        if (rationaleMap == null )
        {
            rationaleMap = new HashMap<>();

            final String[] names   = getResources().getStringArray(R.array.permissions_keys);
            final String[] titles  = getResources().getStringArray(R.array.permissions_title_values);
            final String[] details = getResources().getStringArray(R.array.permissions_rationale_values);
            // The limit is the shorter of names and titles; details is not checked, so a shorter
            // details array throws ArrayIndexOutOfBoundsException.
            final int maxLimit     = Math.min(names.length, titles.length);

            for(int i = 0; i < maxLimit; i++)
            {
                // Each inner map holds exactly one title→rationale entry, which onCreateView reads
                // back as the first iterator entry. A duplicate permission name keeps the entry
                // with the later index.
                final Map<String, String> detailMap = new HashMap<>();
                detailMap.put(titles[i], details[i]);
                rationaleMap.put(names[i], detailMap);
            }
        }

        return rationaleMap;
    }

    public void openAppSettings()
    {
        final Intent i = new Intent();
        // Opens the system details screen for this package. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // keep that screen out of the back stack and the recents list.
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory("android.intent.category.DEFAULT");
        i.setData(Uri.parse("package:" +getActivity().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        getActivity().startActivity(i);
    }

    // RELEASE STATES
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments permissionList stays null, and the loop in onCreateView then throws
        // NullPointerException.
        if (getArguments() != null) {
            permissionList = getArguments().getStringArrayList("permisssionList");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_permissions_explanation, container, false);

        for (final String permission : permissionList)
        {
            // Permissions that have no rationale entry get no row.
            if (!getRationales().containsKey(permission))
                continue;

            // Inflated against the list so it gets the right layout params, but not attached; it
            // is added explicitly below.
            final View rationaleItem = inflater.inflate(R.layout.permission_rationale_item, rootView.findViewById(R.id.lay_rationale_list), false);
            final Map<String, String> detailMap = getRationales().get(permission);
            Map.Entry<String,String> entry = detailMap.entrySet().iterator().next();
            final String PERMISSION_NAME = entry.getKey();
            final String PERMISSION_RATIONALE = entry.getValue();

            ((TextView)rationaleItem.findViewById(R.id.tv_permission_name)).setText(PERMISSION_NAME);
            ((TextView)rationaleItem.findViewById(R.id.tv_permission_rationale)).setText(PERMISSION_RATIONALE);
            ((LinearLayout) rootView.findViewById(R.id.lay_rationale_list)).addView(rationaleItem);
        }

        rootView.findViewById(R.id.btn_goto_permissions).setOnClickListener(new SettingsClickListener(this));
        rootView.findViewById(R.id.btn_retry).setOnClickListener(new RetryClickListener(this));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
