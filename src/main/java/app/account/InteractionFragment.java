/*
 * Fragment base that holds the host listener; Listener declares no methods.
 */
package app.account;

import android.app.Fragment;

public class InteractionFragment extends Fragment {
    protected Listener listener;

    public interface Listener {
    }
}
