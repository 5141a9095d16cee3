/*
 * Builds a preference category header by inflating the preference_category layout and, when title
 * is set, writing it into the tv_category text view; with title null the layout's own text stays.
 */
package com.lanlazo.kohlrabi.setting;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;

public final class CategoryPreference extends PreferenceCategory {
    /**
     * Read only inside onCreateView, so it has to be set before the view is built.
     */
    String title = null;
    private LinearLayout rootLayout;

    public CategoryPreference(Context context) {
        super(context);
    }

    protected final View onCreateView(ViewGroup parent) {
        rootLayout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_category, null);
        TextView tv_category = (TextView) rootLayout.findViewById(R.id.tv_category);
        if (title != null) {
            tv_category.setText(title);
        }
        return rootLayout;
    }
}
