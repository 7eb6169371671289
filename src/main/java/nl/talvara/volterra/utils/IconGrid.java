/*
 * Adapter showing one cell per icon, pairing an icon glyph with the title at the same position of
 * a parallel list.
 */
package nl.talvara.volterra.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import nl.talvara.volterra.R;

public class IconGrid extends BaseAdapter {
    private Context mContext;
    private final List<String> menuItems;
    private final List<String> menuIcons;

    public IconGrid(Context mContext, List<String> menuTitles, List<String> menuIcons) {
        this.mContext = mContext;
        this.menuItems = menuTitles;
        this.menuIcons = menuIcons;
    }

    @Override
    public int getCount() {
        // The count follows menuIcons, so menuTitles needs at least as many entries or getView
        // fails on the missing title.
        return menuIcons.size();
    }

    @Override
    public Object getItem(int i) {
        // Items are identified only by position; getItem and getItemId return no data.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View menuItem;
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            // A fresh cell is inflated only when there is no recycled view to reuse.
            menuItem = inflater.inflate(R.layout.icon_single, null);
        }

        else {
            menuItem = convertView;
        }

        // A reused cell is bound again, so it shows the item at this position.
        TextView menuItemTextView = menuItem.findViewById(R.id.menu_icon_text);
        IconTextView menuIconTextView = menuItem.findViewById(R.id.menu_icon);


        // The icon field holds text, so the glyph comes from the font IconTextView may load from
        // its XML attributes.
        menuIconTextView.setText(menuIcons.get(position));
        menuItemTextView.setText(menuItems.get(position));
        return menuItem;
    }
}
