/*
 * Builds a settings row with optional left icon, title, summary, right icon, on/off switch and
 * coloured underline by inflating preference_item and applying values held in fields. Most setters
 * only store values, which take effect the next time onCreateView builds the view; setSummaryText
 * and setLeftIconDrawable also update the live views kept from the last build. Padding adapts to
 * which icons are present.
 */
package com.lanlazo.kohlrabi.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.ScreenMetrics;

public final class IconPreference extends Preference {
    /**
     * -1 hides the underline; any other value becomes its background colour.
     */
    int underlineColor;
    Drawable rightIcon;
    String title;
    private int titleColor;
    private String summary;
    private int summaryColor;
    private Drawable leftIcon;
    private ImageView leftIconView;
    private View.OnClickListener rightIconClickListener;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private boolean switchChecked;
    private TextView summaryView;
    private LinearLayout rootLayout;

    public IconPreference(Context context) {
        super(context);
        this.underlineColor = -1;
        this.leftIcon = null;
        this.rightIcon = null;
        this.title = null;
        this.switchChecked = false;
        this.leftIconView = null;
        this.summaryView = null;
        this.rightIconClickListener = null;
        this.checkedListener = null;
        // 0xffffffff equals -1 as an int, so this default and any white colour passed later count
        // as unset and the title keeps the layout's colour; the same holds for summaryColor.
        this.titleColor = 0xffffffff;
        this.summary = null;
        this.summaryColor = 0xffffffff;
    }

    protected final View onCreateView(ViewGroup parent) {
        rootLayout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference_item, null);
        // Without a right icon the content has no right padding and the title block gets 24 dp
        // instead of 16 dp, e.g. icon present gives 16 + 16 dp, none gives 0 + 24 dp.
        int rightPadding = rightIcon == null ? 0 : 16;
        LinearLayout contentLayout = (LinearLayout) rootLayout.findViewById(R.id.layout);
        contentLayout.setPadding(ScreenMetrics.getInstance().dpToPx(16), ScreenMetrics.getInstance().dpToPx(12), ScreenMetrics.getInstance().dpToPx(rightPadding), ScreenMetrics.getInstance().dpToPx(12));
        LinearLayout titleLayout = (LinearLayout) rootLayout.findViewById(R.id.title_layout);
        int titleRightPadding;
        titleRightPadding = rightIcon == null ? 24 : 16;
        // A left icon adds 8 dp between it and the title; setLeftIconDrawable recomputes this
        // value later.
        int titleLeftPadding = leftIcon == null ? 0 : 8;
        titleLayout.setPadding(ScreenMetrics.getInstance().dpToPx(titleLeftPadding), 0, ScreenMetrics.getInstance().dpToPx(titleRightPadding), 0);
        TextView tv_title = (TextView) rootLayout.findViewById(R.id.tv_title);
        if (title == null) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(title);
        }

        if (titleColor != -1) {
            tv_title.setTextColor(titleColor);

        }

        summaryView = (TextView) rootLayout.findViewById(R.id.tv_summary);
        if (summary == null) {
            summaryView.setVisibility(View.GONE);
        } else {
            summaryView.setText(summary);
        }
        if (summaryColor != -1) {
            summaryView.setTextColor(summaryColor);
        }

        leftIconView = (ImageView) rootLayout.findViewById(R.id.iv_left_icon);
        if (leftIcon == null) {
            leftIconView.setVisibility(View.GONE);
        } else {
            leftIconView.setImageDrawable(leftIcon);
        }
        ImageView iv_right_icon = (ImageView) rootLayout.findViewById(R.id.iv_right_icon);
        if (rightIcon == null) {
            iv_right_icon.setVisibility(View.GONE);
        } else {
            iv_right_icon.setImageDrawable(rightIcon);

        }
        // The click listener is attached even while the icon is hidden.
        if (rightIconClickListener != null) {
            iv_right_icon.setOnClickListener(rightIconClickListener);
        }
        SwitchCompat sw_right = (SwitchCompat) rootLayout.findViewById(R.id.sw_right);
        // The switch appears only when a change listener has been supplied through
        // setSwitchChecked.
        if (checkedListener == null) {
            sw_right.setVisibility(View.GONE);
        } else {
            sw_right.setVisibility(View.VISIBLE);
        }
        // The state is set before the listener is attached, so restoring it on a fresh view does
        // not fire the listener.
        sw_right.setChecked(switchChecked);
        sw_right.setOnCheckedChangeListener(checkedListener);
        FrameLayout underline = (FrameLayout) rootLayout.findViewById(R.id.under_line);
        if (underlineColor == -1) {
            underline.setVisibility(View.GONE);
        } else {
            underline.setBackgroundColor(underlineColor);

        }
        return rootLayout;
    }

    /**
     * Stored only; an existing view is not updated until it is created again.
     */
    public final void setTitleAndColor(String title, int color) {
        this.title = title;
        this.titleColor = color;

    }

    public final void setSummaryText(String str) {
        this.summary = str;
        if (summaryView != null) {
            summaryView.setText(summary);
            // Visibility follows the new value, so passing null hides the summary of an already
            // built view.
            summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        }
    }

    public final void setLeftIconDrawable(Drawable d) {
        this.leftIcon = d;
        if (leftIconView != null) {
            leftIconView.setImageDrawable(leftIcon);
            leftIconView.setVisibility(leftIcon == null ? View.GONE : View.VISIBLE);
            View titleLayout = rootLayout.findViewById(R.id.title_layout);
            // Only the left padding changes; the right padding chosen in onCreateView is kept.
            titleLayout.setPadding(ScreenMetrics.getInstance().dpToPx(leftIcon == null ? 0 : 8), 0, titleLayout.getPaddingRight(), 0);
        }
    }

    /**
     * Like setSwitchChecked, this only stores values used by the next onCreateView.
     */
    public final void setRightIconDrawable(Drawable d, View.OnClickListener l) {
        this.rightIcon = d;
        this.rightIconClickListener = l;
    }

    public final void setSwitchChecked(boolean checked, CompoundButton.OnCheckedChangeListener l) {
        this.switchChecked = checked;
        this.checkedListener = l;
    }
}
