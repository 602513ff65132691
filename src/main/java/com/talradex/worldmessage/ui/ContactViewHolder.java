/*
 * Binds a Contact to a recycler row. The name is shown, with the part that matches the filter text
 * highlighted. A detail line shows either a phone number or a relative time, chosen by showTime.
 * The avatar is loaded with Picasso over a placeholder, which is a cached bitmap, a generated
 * initial avatar or a generic icon. Row clicks and checkbox changes reach the supplied listeners
 * with the contact last passed to bind. setFilterText only takes effect on the next bind.
 */
package com.talradex.worldmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.model.Contact;
import app.util.AppUtils;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    /**
     * Stays null until the first bind; the click handler ignores clicks while it is null.
     */
    Contact item;
    /**
     * Holds -1 until bind stores the row position.
     */
    int position = -1;
    public CheckBox checkBox;
    private TextAppearanceSpan highlightSpan;
    private ImageView avatarView;
    private TextView nameView;
    private TextView detailView;
    /**
     * When false, the detail line shows a phone number; when true, it parses the primary address
     * as a timestamp.
     */
    private boolean showTime = false;

    private String filterText;
    private Context context = null;

    public ContactViewHolder(View view, final CheckBoxClickListener clickListener,
                             ItemActionListener itemActionListener,
                             TextAppearanceSpan highlightSpan,
                             boolean showTime, Context context) {
        super(view);
        this.context = context;

        avatarView = view.findViewById(R.id.rounded_profile);
        nameView = view.findViewById(R.id.textView);
        detailView = view.findViewById(R.id.subtitleView);
        checkBox = view.findViewById(R.id.checkBox);
        this.highlightSpan = highlightSpan;
        this.showTime = showTime;

        // Turned on so that performHapticFeedback in the click handler produces feedback.
        view.setHapticFeedbackEnabled(true);

        // Attached once per holder; CheckChangeListener reads this.item each time, so it stays
        // correct after rebinding.
        checkBox.setOnCheckedChangeListener
                (new CheckChangeListener(this, itemActionListener));

        view.setOnClickListener(e -> {
            if (item != null && clickListener != null) {
                e.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                clickListener.onItemClick(item, checkBox);
            }
        });
    }

    /**
     * Finds the query case-insensitively in the default locale. It returns -1 for a null value, a
     * null or empty query, or no match; "an" in "Daniel" gives 1.
     */
    private static int indexOfMatch(String query, String value) {
        if (value == null || TextUtils.isEmpty(query)) {
            return -1;
        } else {
            value = value.toLowerCase(Locale.getDefault());
            query = query.toLowerCase(Locale.getDefault());
            return value.indexOf(query);
        }
    }

    // Ability to disable loading contact details or the color will not match when binding
    public void bind(Contact item, int position, boolean disableLoadDetails) {
        this.item = item;
        this.position = position;

        // Details are loaded only for contacts not yet loaded, and never when disableLoadDetails
        // is set.
        if (!item.isLoaded() && !disableLoadDetails) {
            item.loadDetails(null);
        }

        String name = item.getDisplayName();
        int ix = indexOfMatch(filterText, name);
        if (ix == -1) {
            nameView.setText(name);
        } else {
            SpannableString ss = new SpannableString(name);
            // Highlights the match; name "Daniel" with filter "an" spans characters 1 to 3.
            ss.setSpan(highlightSpan, ix, ix + filterText.length(), 0);
            nameView.setText(ss);
        }
        
        if(!showTime)
        {
	        List<String> addresses = item.getGroups();
	        // When the jid is empty, the number comes from the groups list, but only if it has
	        // exactly one entry. The text before the first ':' is used, so "12345:home" gives
	        // "12345".
	        if(item.getJid().isEmpty())
	        {
	        	if(addresses != null && addresses.size() == 1)
	        	{
	        		String[] parts = addresses.get(0).split(":");
	        		detailView.setText(AppUtils.toInternationalNumber(parts[0]));
	        		detailView.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		// The no-number text is set but hidden with GONE, so no detail line shows.
	        		detailView.setText(WorldMessage.getInstance().getResources().getString(R.string.no_number));
	                detailView.setVisibility(View.GONE);
	        	}
	        }
	        else
	        {
	        	detailView.setText(AppUtils.toInternationalNumber(item.getJid()));
	        	detailView.setVisibility(View.VISIBLE);
	        }
        }
        else
        {
        	// In time mode the primary address holds epoch milliseconds. A null or empty value
        	// counts as 0 and hides the line; non-numeric text throws NumberFormatException.
        	String address = item.getPrimaryAddress();
            long total = (address == null || address.isEmpty()) ? 0: Long.parseLong(address);
            
            if(total != 0)
            {
            	detailView.setVisibility(View.VISIBLE);
		        // Shows an abbreviated time relative to now, with one minute as the smallest unit.
		        detailView.setText(DateUtils.getRelativeTimeSpanString(total, System.currentTimeMillis(), 
	    				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            }
            else
            {
            	detailView.setVisibility(View.GONE);
            }
        }

        BitmapDrawable placeholder = null;
        // The cache is keyed by item.getName(), while the generated avatar is drawn from the
        // display name.
        if (WorldMessage.getInstance().getBitmapCache().get(item.getName()) != null) {
            placeholder = new BitmapDrawable(itemView.getContext().getResources(),
                    WorldMessage.getInstance().getBitmapCache().get(item.getName()));
        }
        // Placeholder choice: a cached bitmap first; otherwise a generated 40 dp initial avatar,
        // which is cached, when loading is allowed; otherwise the add-person icon, which is not
        // cached.
        if (placeholder == null && !disableLoadDetails) {
            Bitmap bitmapCirc = AvatarGenerator.createInitialAvatar(avatarView.getContext(),
                    40, name);
            placeholder = new BitmapDrawable(itemView.getContext().getResources(), bitmapCirc);
            WorldMessage.getInstance().getBitmapCache().put(item.getName(), bitmapCirc);
        } else if (placeholder == null) {
            Bitmap bit = BitmapFactory.decodeResource(WorldMessage.getInstance().getResources(),
                    R.drawable.ic_person_add_black);
            placeholder = new BitmapDrawable(itemView.getContext().getResources(), bit);
        }

        // The same drawable serves as both placeholder and error image, and the loaded image is
        // cropped to a circle to match.
        Picasso.with(itemView.getContext()).load(item.getAvatarUri())
                .placeholder(placeholder).error(placeholder).fit().centerInside()
                .transform(new CircleTransformation()).into(avatarView);
    }

    /**
     * Only stores the query; rows already shown keep their highlight until bound again.
     */
    public void setFilterText(String query) {
        this.filterText = query;
    }


    /**
     * Called on a row click with the bound contact and the row's checkbox.
     */
    public interface CheckBoxClickListener {
        public void onItemClick(Contact contact, CheckBox checkBox);
    }

    /**
     * Called by CheckChangeListener when the row's checkbox changes state.
     */
    public interface ItemActionListener {
        public void onItemUnchecked(Contact item);

        public void onItemChecked(Contact item, CompoundButton checkBox);
    }
}
