/*
 * Callback interface with a single method; an implementer builds a row view from a key, the parent
 * and a position.
 */
package app.account;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the child rows of ProductAddOnAdapter's sections. AccountsFragment provides them; a null
 * result makes the adapter fall back to the section's prebuilt view.
 */
public interface ViewProvider {
    View createView(String key, ViewGroup parent, int pos);
}
