/*
 * Holds a process-wide highlight span, set by ContactSelectFragment.onAttach.
 */
package app.account;

import android.text.style.TextAppearanceSpan;

public class ContactStyles extends InteractionFragment {

    public static TextAppearanceSpan highlightSpan;

}
