/*
 * Builds an in-page find bar from the searchbar layout and connects it to the tab's WebView. Each
 * edit of the input starts a fresh asynchronous search for the whole text. The WebView's find
 * listener writes the match position into the counter view, and the up and down buttons step
 * backward and forward through the matches. Closing hides the bar and keyboard, empties the input
 * and gives the top area back to the tab's title bar.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

public final class FindBar {
    private Context context;
    EditText input;
    public FrameLayout bar;
    WebPageRoot tab;

    public FindBar(Context context, WebPageRoot root) {
        this.context = context;
        this.tab = root;
        this.bar = (FrameLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.searchbar, null);
        this.input = (EditText) this.bar.findViewById(R.id.edt_search);

        this.input.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the programmatic clear on close, so emptying the
                // input searches for the empty string.
                tab.webView.findAllAsync(s.toString());
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });
        final TextView numberView = (TextView) this.bar.findViewById(R.id.tv_search_number);
        this.tab.webView.setFindListener(new WebView.FindListener() {
            @Override
            public final void onFindResultReceived(int start, int total, boolean finish) {
                // start is the zero-based index of the active match, so with 3 matches and the
                // first one active this shows "1/3". With no matches it shows "0/0".
                numberView.setText((total != 0) ? (start + 1) +  "/" + total : start + "/" + total);
            }
        });

        ((ImageView) this.bar.findViewById(R.id.iv_search_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideKeyboard();
                // false steps back to the previous match, after the keyboard and mask are hidden.
                tab.webView.findNext(false);
            }
        });
        ((ImageView) this.bar.findViewById(R.id.iv_search_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                hideKeyboard();
                // true steps forward to the next match.
                tab.webView.findNext(true);
            }
        });
        ((ImageView) this.bar.findViewById(R.id.iv_search_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                close();
                // The text is cleared after close, and the text watcher then searches for the
                // empty string.
                input.setText("");
                tab.showTitleBar();
            }
        });
    }

    public final String getQuery() {
        return this.input.getText().toString();
    }

    public final void clearResults() {
        // Removes the match highlights but leaves the input text as it is.
        tab.webView.clearMatches();
    }

    public final void close() {
        hideKeyboard();
        this.bar.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard using the bar's window token, and also hides the rack's mask
     * overlay.
     */
    final void hideKeyboard() {
        ((InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.bar.getWindowToken(), 0);
        WebPageRack.getInstance().hideMask();
    }
}
