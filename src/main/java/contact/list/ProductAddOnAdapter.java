/*
 * Supplies an expandable list whose groups are product name strings and whose children are
 * ready-made Views kept per group name in the children map. Child views come from the ViewProvider
 * first, and the stored View is used when it returns null. Group headers are inflated or recycled,
 * show the group name minus its first word in caps, and alternate between two background colours.
 * Ids are the plain positions, and hasStableIds reports false.
 */
package contact.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.account.ViewProvider;

import com.talradex.worldmessage.R;
import com.talradex.worldmessage.state.WorldMessage;

import java.util.HashMap;
import java.util.List;

public class ProductAddOnAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    private HashMap<String, List<View>> children;

    private ViewProvider viewProvider = null;

    public ProductAddOnAdapter(Context context, List<String> groups, HashMap<String, List<View>> children, ViewProvider provider) {
        this.context = context;
        this.groups = groups;
        this.children = children;
        this.viewProvider = provider;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every group name must have a list in children; otherwise get returns null, and this
        // call, getChildrenCount and the getChildView fallback all throw.
        return this.children.get(this.groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(
            int groupPosition,
            final int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent
    ) {

        String product = (String) this.getGroup(groupPosition);
        // The provider gets the group name and child position, and convertView is not reused, so a
        // view comes either from the provider or, when it returns null, from the stored list.
        View newView = viewProvider.createView(product, parent, childPosition);
        convertView = newView;

        if (newView == null) {
            convertView = children.get(groups.get(groupPosition)).get(childPosition);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.children.get(this.groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(
            int groupPosition,
            boolean isExpanded,
            View convertView,
            ViewGroup parent
    ) {
        String headerTitle = (String) getGroup(groupPosition);

        // Drop the first word of the group name.
        if (headerTitle.indexOf(" ") > 0){
            // "Pro Backup Plan" becomes " Backup Plan", keeping the leading space; a name with no
            // space, or one starting with a space, is shown whole.
            headerTitle = headerTitle.substring(headerTitle.indexOf(" "));
        }

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.product_list_add_on_group, parent, false);
        }

        // Odd positions get list_item_evens and even positions get list_item_odds, so position 0
        // uses the odds colour.
        if (groupPosition % 2 == 1) {
            convertView.setBackgroundColor(ContextCompat.getColor(WorldMessage.getInstance(), R.color.list_item_evens));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(WorldMessage.getInstance(), R.color.list_item_odds));
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setText(headerTitle);

        // Caps are applied when the text is drawn, so the header text itself stays as computed.
        lblListHeader.setAllCaps(true);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
}
