/*
 * Lets the user drill down from countries to areas within a country to leasable phone numbers
 * within an area, and buy a number. Each level is a new instance of this fragment added over the
 * previous one on the back stack by openCountry or openArea. onCreateView sets the headers for its
 * level and starts the matching request (loadCountries, loadAreas or loadNumbers); each callback
 * inflates rows into available_items_container and then dismisses the shared progress dialog. The
 * map controller taken from LeaseActivity in onAttach is moved to the current level in onResume
 * and stepped back one level in onPause. Tapping a number row buys it, and once the number store
 * has synced the activities are restarted.
 */
package app.account;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import app.device.api.ApiRequest;
import app.device.api.AreasRequest;
import app.device.api.BuyNumberRequest;
import app.device.api.CountriesRequest;
import app.device.api.DidsRequest;
import api.response.CountriesResponse;
import api.response.DidsResponse;
import app.model.Area;
import app.model.Country;
import app.model.Did;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.activities.AccountActivity;
import com.talradex.worldmessage.activities.CurrentActivity;
import com.talradex.worldmessage.activities.LeaseActivity;
import com.talradex.worldmessage.state.WorldMessage;

import org.apache.commons.lang3.text.WordUtils;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;

public class LeaseFragment extends Fragment {

	/** - VARIABLES - **/

	private	final PhoneNumberUtil phoneUtil	= PhoneNumberUtil.getInstance();

	/**
	 * Set only by the four-argument constructor; the shorter constructors always pass false.
	 */
	boolean local = false;

	/**
	 * Decides which list is loaded, which header and empty label appear, and what the map shows;
	 * country must be set at COUNTRY and AREA level, and area at AREA level.
	 */
	private LeaseLevel level;
	private Country	country;
	private Area area;

	/**
	 * Created in onCreateView, so showProgress and hideProgress must not run before the view
	 * exists.
	 */
	private ProgressDialog progressDialog;
	private EditText	searchField;
	private TextView	searchCancel;

	/**
	 * Assigned in onCreateView; row insertion, filtering and the empty labels all look views up
	 * through it.
	 */
	View rootView;
	/**
	 * When non-null at a non-global level, onResume passes this list to the map controller.
	 */
	List<Area> areas;

	/**
	 * Taken from the host LeaseActivity in onAttach; null makes onResume finish the activity.
	 */
	MapFragment controller;

	/**
	 * With no arguments the fragment opens at the top GLOBAL level, with no country or area.
	 */
	public LeaseFragment()
	{
		this(LeaseLevel.GLOBAL);
	}

	public LeaseFragment(LeaseLevel level) {
		this(level, null, null);
	}

	/**
	 * openCountry and openArea use this constructor; all constructors end in the four-argument
	 * one.
	 */
	public LeaseFragment(LeaseLevel level, Country country, Area area) {
		this(level, country, area, false);
	}

	@SuppressWarnings("WeakerAccess")
	public LeaseFragment(LeaseLevel level, Country country, Area area, boolean local) {

		this.level	 = level;
		this.country = country;
		this.area	 = area;
		this.local = local;
	}

	/**
	 * Area row; tapping it pushes an AREA-level fragment for that area. Passing true hides the
	 * row's divider.
	 */
	void addArea(Area area, boolean getDivider) {

		addItem(false, area.areaCode, area.description, getDivider, v -> openArea(area));
	}

	private void addCountry(Country country, boolean getDivider)
	{
		addItem(true, country.countryCode, country.description, getDivider, v -> openCountry(country));
	}

	/**
	 * Inflates a country or area row, writes "+code" and the name, then rewrites the code label
	 * according to the level, attaches the click listener and appends the row to the list.
	 */
	private void addItem(boolean isCountry, String code, String name, boolean getDivider, View.OnClickListener onClickListener)
	{
		String itemName = name.trim();

		View item;
		LinearLayout itemContainer;

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemContainer			= (LinearLayout) rootView.findViewById(R.id.available_items_container);

		// Make a View for each item.
		item = inflater.inflate(isCountry ? R.layout.available_country_item
		                                  : R.layout.available_area_item,
				itemContainer,
				false);

		TextView text = (TextView) item.findViewById(R.id.area_code);
		text.setText(String.format("+%s", code));

		text = (TextView) item.findViewById(R.id.area_name);
		// capitalizeFully lowercases each word and then capitalizes its first letter, so "NEW
		// YORK" becomes "New York".
		text.setText(WordUtils.capitalizeFully(itemName));

		if(this.level == LeaseLevel.GLOBAL) {
			text = (TextView) item.findViewById(R.id.area_code);
			text.setText(String.format("+%s", code));
		}
		else if(this.level == LeaseLevel.COUNTRY) {
			// At COUNTRY level the area code is expected to begin with the country code, and only
			// the remainder goes in parentheses: with country "1" and code "1212" the label reads
			// "+1 (212)", and with code "1" it reads "+1". A code shorter than the country code
			// makes substring throw.
			String numberExtra = code.substring(this.country.countryCode.length());
			if(numberExtra.length() > 0) {
				numberExtra = String.format(" (%s)", numberExtra);
			}

			text = (TextView) item.findViewById(R.id.area_code);
			text.setText(String.format("+%s%s", this.country.countryCode, numberExtra));
		}

		// loadCountries passes true only for the last row, so the list has no trailing divider.
		if(getDivider) {
			item.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		// Make the whole item row clickable.
		item.setOnClickListener(onClickListener);

		itemContainer.addView(item);
	}

	/**
	 * Builds a number row with the formatted number, a per-minute price badge coloured by price
	 * band, the SMS flag and the monthly price. The row can be bought only when a currency code is
	 * set.
	 */
	private void addNumber(Did did)
	{
		TextView text;

		View item;
		LinearLayout itemContainer;

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemContainer			= (LinearLayout) rootView.findViewById(R.id.available_items_container);

		// Make a View for each item.
		item = inflater.inflate(R.layout.available_number_item, itemContainer, false);

		text = (TextView) item.findViewById(R.id.number);

		Phonenumber.PhoneNumber number = null;
		boolean validNumber = false;

		try {
			// The "+" prefix together with a null region makes the digits parse as an
			// international number; if parsing fails or the number is invalid, the raw digits are
			// shown instead.
			number		 = phoneUtil.parse(String.format("+%s", did.number), null);
			validNumber	 = phoneUtil.isValidNumber(number);
		} catch(NumberParseException e) { }

		text.setText(validNumber ? phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
		                         : did.number);

		text = (TextView) item.findViewById(R.id.type);

		double price = did.perMinuteCharges;

		Currency currency = Currency.getInstance(WorldMessage.getInstance().getCurrencyCode());
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
		// Fraction digits follow the app's currency, for example 2 for USD and 0 for JPY.
		numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		numberFormat.setCurrency(currency);

		String priceString = "";

		Drawable backgroundResource;
		int strokeColor;

		// A per-minute price of zero or less leaves the badge text empty.
		if(price > 0) {
			priceString = numberFormat.format(price);
		}

		// Prices strictly between 0.15 and 0.30 get the 2x style, prices above 0.30 get the 3x
		// style, and all others get the standard style. For example, 0.20 gets 2x, 0.45 gets 3x,
		// and both 0.15 and exactly 0.30 get standard.
		if(price > 0.15 && price < 0.30)
		{
			backgroundResource	= ResourcesCompat.getDrawable(getResources(), R.drawable.legend_2x, null);
			strokeColor			= ContextCompat.getColor(getContext(), R.color.legend_2x);
		}
		else if(price > 0.30)
		{
			backgroundResource	= ResourcesCompat.getDrawable(getResources(), R.drawable.legend_3x, null);
			strokeColor			= ContextCompat.getColor(getContext(), R.color.legend_3x);
		}
		else
		{
			backgroundResource	= ResourcesCompat.getDrawable(getResources(), R.drawable.legend_std, null);
			strokeColor			= ContextCompat.getColor(getContext(), R.color.legend_std);
		}

		text.setText(priceString);

		text.setTextColor(strokeColor);

		// setBackground only exists from API 16, so older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < 16)
		{
			text.setBackgroundDrawable(backgroundResource);
		}
		else
		{
			text.setBackground(backgroundResource);
		}

		// From here on, text points at the monthly price label instead of the badge.
		text = (TextView) item.findViewById(R.id.price);

		TextView capabilityText = item.findViewById(R.id.textView_capability);
		// Only the value 1 counts as SMS-capable; any other value shows "No".
		capabilityText.setText(did.sms == 1 ? "Yes" : "No");

		// Without a currency code the monthly price reads "N/A" and the row gets no click
		// listener, so it cannot be bought.
		if(WorldMessage.getInstance().getCurrencyCode() != null && !WorldMessage.getInstance().getCurrencyCode().isEmpty()) {
			text.setText(numberFormat.format(did.monthlyCharges));
			item.setOnClickListener(v -> confirmPurchase(did));
		} else {
			text.setText("N/A");
		}

		itemContainer.addView(item);
	}

	/**
	 * Shows the rows whose name contains the query, ignoring case, and hides the rest. It then
	 * hides the divider on the last visible match and shows the level's empty label when nothing
	 * matches. AREA level and a null query leave the list unchanged.
	 */
	void filterItems(CharSequence cs) {

		if(cs == null) {
			return;
		}

		if(this.level == LeaseLevel.AREA) {
			return;
		}

		LinearLayout itemContainer	= (LinearLayout) rootView.findViewById(R.id.available_items_container);

		TextView nameText;
		RelativeLayout itemLayout;
		View firstChild = null;

		for(int i = 0; i < itemContainer.getChildCount(); i++) {

			itemLayout = (RelativeLayout) itemContainer.getChildAt(i);
			nameText = (TextView) itemLayout.findViewById(R.id.area_name);

			// Rows without a name view are skipped, so their visibility stays as it was.
			if(nameText == null) {
				continue;
			}

			if(nameText.getText().toString().toLowerCase().contains(cs.toString().toLowerCase())) {
				itemLayout.setVisibility(View.VISIBLE);

				View divider = itemLayout.findViewById(R.id.divider);
				if(divider != null) divider.setVisibility(View.VISIBLE);

				// Ends up holding the last matching row, whose divider is hidden below to mirror
				// loadCountries.
				firstChild = itemLayout;
			}
			else {
				itemLayout.setVisibility(View.GONE);
			}
		}

		// For example, a query of "zz" that matches no row leaves firstChild null, so the empty
		// label is shown.
		boolean none = firstChild == null;

		if(!none) {
			View firstDivider = firstChild.findViewById(R.id.divider);
			if(firstDivider != null) firstDivider.setVisibility(View.GONE);
		}

		int locationLevelRes = none ? View.VISIBLE : View.GONE;

		int locationTypeRes;

		if(this.level == LeaseLevel.COUNTRY) {
			locationTypeRes = R.id.no_areas_available;
		}
		else if(this.level == LeaseLevel.GLOBAL) {
			locationTypeRes = R.id.no_countries_available;
		}
		else {
			// AREA has already returned above; this branch only keeps locationTypeRes definitely
			// assigned.
			return;
		}

		View emptyLabel = rootView.findViewById(locationTypeRes);
		emptyLabel.setVisibility(locationLevelRes);
	}

	private void showProgress(final String message)
	{
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/**
	 * Shows the timeout dialog when a request failed.
	 */
	void handleError(String caller, ApiRequest.ResultCode resultCode) {

		// Only Fail shows the dialog; every other result code is ignored here, so callers such as
		// purchaseNumber give their own feedback.
		switch(resultCode) {

			case Fail:
				showTimeoutError();
				break;

		}
	}

	private void purchaseNumber(Did did)
	{
		showProgress(getString(R.string.did_completing_purchase));

		// Sends the number, the app currency code and the number's provider. The callback decides
		// between a sync-and-restart path and an error toast.
		new BuyNumberRequest(did.number,
				WorldMessage.getInstance().getCurrencyCode(),
				did.provider,
				(resultCode, response) -> {

					String alertTitle = getString(R.string.purchase_error_title);

					switch(resultCode) {

						// NoData is handled as a successful purchase.
						case Success:
						// On Success or NoData the toast appears right away, while the progress
						// dialog stays up until the number store sync calls back and the app is
						// restarted.
						case NoData:

							WorldMessage.getInstance().getDebugSettings().log("Successfully purchased number: " + did.number);

							showProgress(getString(R.string.did_updating_owned_numbers));

							WorldMessage.getInstance()
									.getNumberStore()
									.sync(() -> {
										hideProgress();
										restartApp();
									});

							Toast.makeText(getActivity(), getString(R.string.purchase_success), Toast.LENGTH_LONG).show();
							break;

						// There is no break here, so InsufficientCredit falls into default with
						// the credit title instead of the generic purchase error title.
						case InsufficientCredit:
							alertTitle = getString(R.string.credit_alert_title);

						default:
							handleError("buyReservedNumberViaHalden", resultCode);

							// The title comes from string resources, so the toast is skipped only
							// when that resource is empty.
							if(!alertTitle.isEmpty()) {
								Toast.makeText(getActivity(), alertTitle, Toast.LENGTH_LONG).show();
							}

							hideProgress();
							break;
					}

					});
	}

	private void confirmPurchase(final Did did)
	{
		// Logs the confirm event and buys at once, with no prompt in between.
		WorldMessage.getInstance().logPriceEvent("", "Phone Numbers", "number_did_confirm", 0);
		purchaseNumber(did);
	}

	/** - FEATURE METHODS - **/

	private void loadItems() {

		// Moves the map to match the level: GLOBAL resets it, COUNTRY shows the country, and AREA
		// shows the area. Any exception, including a null controller, finishes the host activity.
		try {
			if (level == LeaseLevel.GLOBAL) {
				controller.reset();
			} else if (level == LeaseLevel.COUNTRY) {
				controller.showPoint(country);
			} else {
				controller.showArea(area);
			}
		} catch(Exception e) { getActivity().finish(); }
	}

	private void restartApp()
	{
		// Closes the lease activity and AccountActivity, then recreates whatever activity is now
		// current.
		if(getActivity() != null) { getActivity().finish(); }
		AccountActivity.getInstance().finish();
		CurrentActivity.getCurrent().recreate();
	}

	final void hideProgress()
	{
		progressDialog.dismiss();
	}

	private void showTimeoutError() {

		// The title and body are coloured black with spans that cover their full length.
		SpannableString message		= new SpannableString(getResources().getString(R.string.timeout_error_title));
		message.setSpan(new ForegroundColorSpan(Color.BLACK), 0, message.length(), 0);

		SpannableString body	= new SpannableString(getResources().getString(R.string.timeout_error_message));
		body.setSpan(new ForegroundColorSpan(Color.BLACK), 0, body.length(), 0);

		try {
			// Callbacks can arrive after the fragment has left its activity; the dialog is shown
			// only while attached, and any failure is swallowed.
			if(isAdded() == true) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(rootView.getContext());
				dialog.setTitle(message);
				dialog.setMessage(body);
				dialog.setCancelable(false);
				dialog.setPositiveButton(getResources().getString(R.string.button_ok),
						new DismissClickListener(LeaseFragment.this));
				dialog.show();
			}
		} catch(Exception e) { }
	}

	private void unloadItems() {
		// Steps the map back one level when this fragment pauses: AREA returns to the country and
		// COUNTRY resets; GLOBAL does nothing.
		if(level == LeaseLevel.AREA) {
			controller.showPoint(country);
		} else if (level == LeaseLevel.COUNTRY) {
			controller.reset();
		}
	}

	public void openArea(Area area) {
		// The new fragment keeps this fragment's country so it can later step the map back to that
		// country.
		LeaseFragment fragment = new LeaseFragment(LeaseLevel.AREA, country, area);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		// The new fragment is added over this one rather than replacing it, and the back-stack
		// entry lets Back remove it and show this level again.
		transaction.add(R.id.container, fragment);
		// Fragment open transition.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void openCountry(Country country) {
		// The area is null at COUNTRY level; onCreateView then calls loadAreas for the given
		// country.
		LeaseFragment fragment = new LeaseFragment(LeaseLevel.COUNTRY, country, null);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container, fragment);
		// Fragment open transition.
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Adds one row per country, with the divider hidden on the last row, and hides the empty label
	 * if any country arrived. The progress dialog is dismissed on both success and error.
	 */
	public void loadCountries() {

		showProgress(getString(R.string.progress_available_countries));

		new CountriesRequest((result, response) -> {
			switch(result)
			{
				case Success:

					List<Country> countries = ((CountriesResponse) response).getCountries();

					for(int i = 0; i < countries.size(); i++) {
						addCountry(countries.get(i), i == countries.size() - 1);
					}

					if(countries.size() > 0) {
						rootView.findViewById(R.id.no_countries_available).setVisibility(View.GONE);
					}
					break;

				default:
					handleError("loadCountries", result);
					break;
			}

			hideProgress();
		});
	}

	public void loadAreas() {

		// Without a country nothing is requested and the progress dialog is never shown.
		if(country == null) {
			Log.e("WorldMessage:Leasing", "No country passed to load areas for.");
			return;
		}

		// Stored floats are widened to double. Float.MIN_VALUE is the smallest positive float, so
		// a missing value becomes a coordinate just above zero.
		double latitude = WorldMessage.getInstance().getPreferences().getFloat("lltu", Float.MIN_VALUE);
		double longitude = WorldMessage.getInstance().getPreferences().getFloat("lotu", Float.MIN_VALUE);

		showProgress(getString(R.string.progress_available_areas));

		new AreasRequest(country.isoCode, new AreasResultListener(this, latitude, longitude));
	}

	public void loadNumbers() {

		if(area == null) {
			Log.e("WorldMessage:Leasing", "No area passed to load numbers for.");
			return;
		}

		// Without an area nothing is requested, as in loadAreas.
		showProgress("Loading..");

		new DidsRequest(area.areaCode, area.isoCode, (result, response) -> {

			switch(result) {

				case Success:

					List<Did> dids = ((DidsResponse)response).getDids();

					// A null or empty list leaves the no-numbers label visible.
					if(dids != null && dids.size() > 0) {
						for (Did did : dids) {
							addNumber(did);
						}

						rootView.findViewById(R.id.no_numbers_available).setVisibility(View.GONE);
					}

					break;
				default:
					handleError("loadNumbers", result);
					break;
			}

			hideProgress();
		});

	}

	/** - RELEASE STATES - **/

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The host must be a LeaseActivity; any other host throws ClassCastException here.
		controller = ((LeaseActivity)context).getMapFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_lease, container, false);

		this.searchField = (EditText)rootView.findViewById(R.id.lease_search);
		// The cancel button is visible only while the field has focus. The keyboard is hidden on
		// every focus change, including when focus is gained.
		this.searchField.setOnFocusChangeListener((v, hasFocus) -> {
					if(hasFocus) {
						this.searchCancel.setVisibility(View.VISIBLE);
					}
					else {
						this.searchCancel.setVisibility(View.GONE);
					}

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				});

		this.searchField.addTextChangedListener(new FilterTextWatcher(this));

		this.searchField.setOnEditorActionListener((v, actionId, event) -> {

					// The search key only drops focus, which through the focus listener hides the
					// cancel button and the keyboard.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						v.clearFocus();
						return true;
					}

					return false;
				});

		this.searchCancel = (TextView)rootView.findViewById(R.id.lease_search_cancel);
		this.searchCancel.setOnClickListener((v) -> {
					// Empties the query and drops focus.
					this.searchField.setText(new String());
					this.searchField.clearFocus();
				});

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner cannot be dismissed by the user, so every request path must reach
		// hideProgress.
		progressDialog.setCancelable(false);

		RelativeLayout phoneNumbersHeader		= (RelativeLayout) rootView.findViewById(R.id.lease_numbers_header);

		TextView availableLabel					= (TextView)rootView.findViewById(R.id.lease_available_header);

		RelativeLayout searchArea				= (RelativeLayout) rootView.findViewById(R.id.lease_search_area);

		LinearLayout legendArea					= (LinearLayout) rootView.findViewById(R.id.lease_legend);

		// Each level shows its empty label until its load callback hides it, sets the header text
		// and starts its request.
		if(level == LeaseLevel.GLOBAL) {

			// Show no country label until countries are loaded
			rootView.findViewById(R.id.no_countries_available).setVisibility(View.VISIBLE);
			// Change header text
			availableLabel.setText(getResources().getString(R.string.available_countries));
			// Hide phone numbers header
			phoneNumbersHeader.setVisibility(View.GONE);
			legendArea.setVisibility(View.GONE);

			loadCountries();
		} else if (level == LeaseLevel.COUNTRY) {

			WorldMessage.getInstance().logPriceEvent("", "Phone Numbers", "number_country_select", 0);

			// Show no area label until areas are loaded
			rootView.findViewById(R.id.no_areas_available).setVisibility(View.VISIBLE);
			// Change header text
			availableLabel.setText(getResources().getString(R.string.available_areas_in) + " " + country.description);
			// Hide phone numbers header
			phoneNumbersHeader.setVisibility(View.GONE);
			legendArea.setVisibility(View.GONE);

			loadAreas();
		} else {

			WorldMessage.getInstance().logPriceEvent("", "Phone Numbers", "number_area_select", 0);
			// Show no number label until numbers are loaded
			rootView.findViewById(R.id.no_numbers_available).setVisibility(View.VISIBLE);
			// Change header text
			availableLabel.setText(String.format(getString(R.string.available_numbers_in), area.description));

			loadNumbers();

			// The search bar is hidden at AREA level because filterItems ignores that level.
			searchArea.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();

		unloadItems();
	}

	@Override
	public void onResume() {

		// loadItems runs before the null check below; with a null controller it has already asked
		// the activity to finish.
		loadItems();

		try {
			if(controller == null && getActivity() != null) {
				getActivity().finish();
			}
			else if(level == LeaseLevel.GLOBAL) {
				controller.clearAreas();
			}
			else if(areas != null) {
				controller.setAreas(areas);
			}
		} catch(Exception e) { }

		super.onResume();
	}

	/** - INNER TYPES - **/

	public enum LeaseLevel {
		/**
		 * Drill-down order: GLOBAL lists countries, COUNTRY lists areas and AREA lists numbers.
		 */
		GLOBAL,
		COUNTRY,
		AREA
	}

	/** - INNER CLASSES - **/

	public class DistanceComparator implements Comparator<Area> {

		/**
		 * Reference point that each area's distance is measured from.
		 */
		private double latitude, longitude;

		public DistanceComparator(double latitude, double longitude) {
			this.latitude	= latitude;
			this.longitude	= longitude;
		}

		/**
		 * Haversine central angle 2·asin(√a), in radians, times a fixed constant. Because every
		 * distance is scaled by the same factor, the sort order does not depend on it. For
		 * example, identical points give a = 0 and a distance of 0.
		 */
		private double haversineDistance(double startLatittude, double startLongitude, double endLatitude, double endLongitude) {

			double dLat = Math.toRadians(endLatitude - startLatittude);
			double dLon = Math.toRadians(endLongitude - startLongitude);

			double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
					Math.cos(Math.toRadians(startLatittude)) * Math.cos(Math.toRadians(endLatitude)) *
					Math.sin(dLon/2) * Math.sin(dLon/2);

			return 2 * Math.asin(Math.sqrt(a)) * 6.3771E07;
		}

		private double distanceTo(Area area) {
			// An area's position is taken as its alertLatitude and alertLongitude.
			return haversineDistance(latitude, longitude, area.alertLatitude, area.alertLongitude);
		}

		@Override
		public int compare(Area l, Area r) {

			// Nearer areas sort first, and Double.compare keeps the order consistent even for NaN
			// distances.
			return Double.compare(distanceTo(l), distanceTo(r));
		}
	}
}
