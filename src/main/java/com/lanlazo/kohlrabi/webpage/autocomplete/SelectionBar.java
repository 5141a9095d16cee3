/*
 * Builds a toolbar for text selected in a PageWebView, with copy, share and select-all buttons.
 * Copy and share inject a script that reads the page's current selection and passes it to a
 * JavaScript object named kohlrabi through getTextCopy or getShare. Both then finish the page's
 * action mode. Select-all runs a document command instead and leaves the action mode open. On
 * Lollipop and later, the label color and the button tints come from getIconColor, which depends
 * on the incognito flag.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.webpage.PageWebView;

public final class SelectionBar {
    Context context;
    PageWebView page;

    private boolean incognito;
    public FrameLayout bar;

    public SelectionBar(final Context ctx, final PageWebView webView, boolean incognito) {
        this.context = ctx;
        this.page = webView;

        this.incognito = incognito;
        this.bar = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.selectionbar, null);
        // Through KitKat, the bar gets a fixed background color instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.bar.setBackgroundColor(Color.parseColor("#FF424242"));
        }

        final TextView textView = (TextView) this.bar.findViewById(R.id.tv_selection);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setTextColor(getIconColor());
        }

        ImageView copyButton = (ImageView) this.bar.findViewById(R.id.iv_copy);
        // setBackgroundTintList exists only from API 21, hence the version guard around each tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            copyButton.setBackgroundTintList(ColorStateList.valueOf(getIconColor()));
        }
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The script tries three selection APIs in turn. If none exists, txt stays
                // undefined and is still passed on.
                String script = "(function getSelectedText() {var txt;if (window.getSelection) {txt = window.getSelection().toString();} else if (window.document.getSelection) {txt = window.document.getSelection().toString();} else if (window.document.selection) {txt = window.document.selection.createRange().text;}kohlrabi." + "getTextCopy" + "(txt);})()";
                // A javascript: url runs the script in the currently loaded page.
                page.loadUrl("javascript:" + script);
                page.actionMode.finish();
                // The toast appears right away, without waiting for the script's result.
                Toast.makeText(context, StringResources.getString(R.string.toast_copy), Toast.LENGTH_SHORT).show();
            }
        });

        final ImageView shareButton = (ImageView) this.bar.findViewById(R.id.iv_share);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareButton.setBackgroundTintList(ColorStateList.valueOf(getIconColor()));
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                String script = "(function getSelectedText() {var txt;if (window.getSelection) {txt = window.getSelection().toString();} else if (window.document.getSelection) {txt = window.document.getSelection().toString();} else if (window.document.selection) {txt = window.document.selection.createRange().text;}kohlrabi." + "getShare" + "(txt);})()";
                page.loadUrl("javascript:" + script);
                page.actionMode.finish();
            }
        });
        final ImageView selectAllButton = (ImageView) this.bar.findViewById(R.id.iv_all);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectAllButton.setBackgroundTintList(ColorStateList.valueOf(getIconColor()));
        }
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // execCommand('selectall') selects the whole document. Unlike copy and share, this
                // does not finish the action mode.
                page.loadUrl("javascript:" + "(function () { document.execCommand('selectall', true, null);})()");
            }
        });
    }

    private int getIconColor() {
        // Returns one fixed color for normal tabs and another for incognito tabs.
        return (!incognito) ? Color.parseColor("#ff000000") : Color.parseColor("#ffffffff");
    }
}
