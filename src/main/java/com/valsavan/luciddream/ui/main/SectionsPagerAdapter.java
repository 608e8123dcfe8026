/*
 * Supplies three pager pages, each a PlaceholderFragment built from its position, and gives each a
 * translated title. The title key is the current language code followed by the position; for
 * example, code L and position 2 give key "L2". A key missing from the map gives a null title.
 */
package com.valsavan.luciddream.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.valsavan.luciddream.utils.LangUtils;

import java.util.Map;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return PlaceholderFragment.newInstance(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String lang = LangUtils.getLang(mContext);
        Map<String, String> tabTranslationsMap = LangUtils.getTabTranslations();
        return tabTranslationsMap.get(lang +position);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
