/*
 * Shows a searchable list of device contacts that have phone numbers, loaded from the contacts
 * provider through a CursorLoader. onCreateView inflates the layout, wires the search field, the
 * group chat controls and the scroll listener, installs a fresh LinearLayoutManager and starts
 * loader 1. onCreateLoader builds each query from searchQuery and the shared queryArgs array.
 * onLoadFinished wraps each result cursor in a new ContactsAdapter, and onStop resets it.
 * selectedNumbers and groupMode are per-instance selection state, and addPendingContact feeds
 * selectedNumbers from the app-wide WorldMessage item list.
 */
package app.account;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import contact.list.ContactsAdapter;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private RecyclerView recyclerView;
	String searchQuery;

	View rootView = null;

    /**
     * Phone rows give one row per number and are used when the search text looks like a number.
     */
    private static final String[] PHONE_PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.Data.PHOTO_URI,
			ContactsContract.Data.PHOTO_THUMBNAIL_URI
    };

	/**
	 * Contact rows give one row per contact and are used for name searches.
	 */
	private static final String[] CONTACT_PROJECTION = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.PHOTO_URI,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
	};

	/**
	 * From API 16 the search matches the normalized form of each number; before that it matches
	 * the number as stored.
	 */
	private static final String phoneSearchSelection = (Build.VERSION.SDK_INT >= 16) ?
			ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER + " LIKE ?" :
			ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?" ;


	List<String> selectedNumbers = new ArrayList<String>();

	Boolean groupMode = false;
	public Boolean showGroupChat = true;

	public ContactSelectFragment(){
	}

	/**
	 * Sets showGroupChat directly on the new instance, and onCreateView reads it to decide whether
	 * the group chat button and icon are shown.
	 */
	public static ContactSelectFragment newInstance(Boolean showGroupChat) {
		ContactSelectFragment contactSelectFragment = new ContactSelectFragment();
		contactSelectFragment.showGroupChat = showGroupChat;
		return contactSelectFragment;
	}

	/**
	 * Moves at most one pending number: the first entry of the shared WorldMessage list is
	 * appended, then the whole list is cleared, so any further entries are dropped.
	 */
	public void addPendingContact(){
		if(!WorldMessage.getInstance().itemList.isEmpty()){
			selectedNumbers.add(WorldMessage.getInstance().itemList.get(0));
			WorldMessage.getInstance().itemList.clear();
		}
	}
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);
	    // The span goes into a static field, so the style from the most recently attached context
	    // is shared by every reader of ContactStyles.
	    ContactStyles.highlightSpan = new TextAppearanceSpan(context, R.style.ContactSearchHighlight);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	/**
	 * Built while searchQuery is still null; onCreateLoader overwrites the single slot before each
	 * query, and this same array is handed to the CursorLoader.
	 */
	private String[] queryArgs = new String[]{
			searchQuery
	};

	// Called when a previously created loader is reset, making the data unavailable
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Wraps the text in wildcards so LIKE matches anywhere, e.g. "ann" becomes "%ann%"; null
		// or empty text falls to "%", which matches every row.
		if ((searchQuery != null) && !searchQuery.isEmpty()) {
			// Sets arguments to the query string search string
			queryArgs[0] = "%" + searchQuery + "%";
		} else {
			queryArgs[0] = "%";
		}
		/*
		 * Starts the query
		 */

		Uri baseUri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = CONTACT_PROJECTION;
		String selection = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?";
		String sortField = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;

		// Text starting with "+" or matching the digit pattern, e.g. "+44" or "0712", switches to
		// the phone table, matching against numbers and sorting by number.
		if(searchQuery != null && (searchQuery.startsWith("+") || searchQuery.matches("-?\\d+(.\\d+)?")) ) {
			baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			projection = PHONE_PROJECTION;
			selection = phoneSearchSelection;
			sortField = ContactsContract.CommonDataKinds.Phone.NUMBER;
		}

		// Both query shapes keep only entries that have a phone number and belong to a visible
		// group.
		selection += " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1"  + " and " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " =1";

		return new CursorLoader(
				getActivity(),
				baseUri,
				projection,
				selection,
				queryArgs,
				sortField + " COLLATE LOCALIZED ASC"
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (data != null) {
			// A new adapter is built for each finished load, carrying the current search text and
			// listeners that hold this fragment.
			ContactsAdapter contactsAdapter = new ContactsAdapter(getActivity(), searchQuery, data,
					new ContactCheckListener(this), new ContactActionListener(this));
			contactsAdapter.setFilter(searchQuery);
			recyclerView.setAdapter(contactsAdapter);
		}
	}
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		 // Inflate the layout for this fragment
		 rootView = inflater.inflate(R.layout.fragment_contact_select, container, false);
		 recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		 recyclerView.addOnScrollListener(new RecyclerScrollListener(this));

		 final Button startGroupChatButton =(Button)rootView.findViewById(R.id.button_start_group_chat);
		 final Button groupChatButton =(Button)rootView.findViewById(R.id.button_group_chat);
		 final ImageView groupIconView = (ImageView)rootView.findViewById(R.id.imageView_group);

		 // Only visibility changes here; the group chat button still gets its click listener
		 // below.
		 if(!showGroupChat){
		 	groupChatButton.setVisibility(View.GONE);
		 	groupIconView.setVisibility(View.GONE);
		 }

		 groupChatButton.setOnClickListener(new GroupChatClickListener(this, groupChatButton, startGroupChatButton, groupIconView));

		 startGroupChatButton.setOnClickListener(new SendClickListener(this));

		 EditText searchField = (EditText) rootView.findViewById(R.id.search_field);

		 // Filter the list as the user types
		 SearchTextWatcher searchTextWatcher = new SearchTextWatcher(this);

		 searchField.addTextChangedListener(searchTextWatcher);

		 // Hide keyboard if the user presses the search button
		 searchField.setOnEditorActionListener((v, actionId, event) -> {

              // Search clicked
			  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				  // Hide the keyboard and return true
				  v.clearFocus();
				  // Clearing focus fires the focus listener set below, which hides the keyboard.
				  return true;
			  }
			  // Else return false
			  else return false;
		  });

		  // Set focus change listener to hide keyboard after user touches outside of the
		  // search field
		  searchField.setOnFocusChangeListener((v, hasFocus) -> {
			  // Hides the soft keyboard for the search field's window whenever its focus changes.
			  InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		  });

		 // Set up the layout manager, keeping the current scroll position
		 restoreLayoutManager(recyclerView);
		
		 // Create the CursorLoader
		 getLoaderManager().initLoader(1, null, this);
		
		 return rootView;
	 }

	/**
	 * Keeps the scroll position when the layout manager is replaced: the first visible position is
	 * read from the current manager, cast to LinearLayoutManager, before a new one is installed;
	 * with no manager yet it scrolls to 0.
	 */
	public void restoreLayoutManager(RecyclerView recyclerView){
	    //layoutManager init
	 	int index = 0;
	    if(recyclerView.getLayoutManager() != null){
	        index = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
	    }
	    
	    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
	    recyclerView.setLayoutManager(linearLayoutManager);
	    recyclerView.scrollToPosition(index);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Guards against onStop running before the view or the first load exists; the cast holds
	    // because onLoadFinished only ever sets a ContactsAdapter.
	    if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
	    	((ContactsAdapter) recyclerView.getAdapter()).reset();
	    }
	}

}
