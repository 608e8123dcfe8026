/*
 * Renders diary entries as rows showing the date and title, with a lucid-dream icon visible only
 * for entries flagged as lucid. Tapping the title, or the visible icon, opens a popup with
 * translated edit and remove items. The choice is handed to DiaryFactory along with the diary root
 * view, which opens the entry in the form or deletes it and rebuilds the list.
 */
package com.valsavan.luciddream.ui.main.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.ui.main.view.DiaryFactory;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.LangUtils;

import java.util.List;

public class DreamAdapter extends ArrayAdapter<DreamItem> {

    private final Activity mContext;
    private final View root;
    /**
     * Captured once in the constructor and returned by getCount. DiaryFactory builds a new adapter
     * on every reload instead of updating this one.
     */
    private final int count;

    public DreamAdapter(Activity context, List<DreamItem> items, View root) {
        super(context, R.layout.simple_list_item, items);
        mContext = context;
        count = items.size();
        this.root = root;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DreamItem item = getItem(position);

        // A recycled row is reused as it is; only a missing row is inflated.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.simple_list_item, parent, false);
        }

        ImageView image = view.findViewById(R.id.lucidDreamIco);
        if (!item.isLd()) {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            image.setVisibility(View.INVISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            // A separate final copy is needed because view may be reassigned above, and lambdas
            // capture only effectively final locals.
            View finalView = view;
            image.setOnClickListener(v -> onItemClick(finalView, item, mContext));
        }
        TextView txtTitle = view.findViewById(R.id.dreamTitle);
        txtTitle.setText(DateUtils.format(item.getDate()) + " " + item.getTitle());
        View finalView1 = view;
        txtTitle.setOnClickListener(v -> onItemClick(finalView1, item, mContext));
        return view;
    }

    private void onItemClick(View view, DreamItem item, Activity activity) {
        PopupMenu popup = new PopupMenu(mContext, view);
        popup.getMenuInflater().inflate(R.layout.menu, popup.getMenu());
        String lang = LangUtils.getLang(activity);
        String edit = LangUtils.getTranslation("edit", lang);
        String remove = LangUtils.getTranslation("remove", lang);
        // The menu resource is expected to hold edit as its first item and remove as its second.
        popup.getMenu().getItem(0).setTitle(edit);
        popup.getMenu().getItem(1).setTitle(remove);
        popup.show();
        popup.setOnMenuItemClickListener(
                (MenuItem item1) -> {
                    // The tapped item is matched by its translated title, ignoring case, not by
                    // its menu id.
                    if (edit.equalsIgnoreCase(item1.getTitle().toString())) {
                        DiaryFactory.goToNewDreamForm(item, root, activity, null);
                    } else if (remove.equalsIgnoreCase(item1.getTitle().toString())) {
                        DiaryFactory.removeDream(item, activity, root);
                    }
                    return true;
                }
        );
    }
}
