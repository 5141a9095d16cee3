/*
 * Implements the address field as an AutoCompleteTextView paired with a separate EditText,
 * mirrorField. Normally the mirror shows the typed text plus a highlighted inline completion,
 * while this field's own text is transparent. The text watcher computes the completion with
 * AutoUrlAdapter.findUrl and updates the mirror. A touch briefly reverses the roles, appending any
 * completion to the real text so the cursor can be placed. Submitting with GO or Enter sends the
 * mirror's text to search, which checks reachability on a background thread and then loads either
 * the address or a web search. Picking a suggestion loads it directly, and long-pressing a history
 * suggestion offers to delete it from the database, HistoryCache and the adapter.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.util.NetworkChecker;
import com.lanlazo.kohlrabi.util.NetworkCheckThread;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.webpage.WebPageRack;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.net.URLEncoder;

public final class UrlBar extends AutoCompleteTextView {
    public WebPageRoot tab;
    /**
     * The overlay that displays the text and its completion; this class keeps its text, selection,
     * scroll position and colors in step with its own.
     */
    private EditText mirrorField;

    private int orientation;
    public AutoUrlAdapter suggestions;
    /**
     * True while this field's own text is visible and the mirror is transparent, from a touch down
     * until the release or the next edit.
     */
    private boolean selectionMode;
    /**
     * Set when a touch down copied a completion into this field, so the release knows to strip its
     * highlight.
     */
    private boolean textAppended;

    private boolean getIncognitoMode() {
        // A missing tab is treated as a normal, non-incognito one.
        return tab == null ? false : tab.incognito;
    }

    public UrlBar(Context context, EditText mirrorField, WebPageRoot root) {
        super(new ContextThemeWrapper(context, R.style.AutoCompleteDropDownTheme));
        this.suggestions = null;
        this.tab = null;
        this.selectionMode = false;
        this.textAppended = false;
        this.tab = root;
        this.mirrorField = mirrorField;
        this.setHintTextColor((!this.getIncognitoMode()) ? Color.parseColor("#38797979") : Color.parseColor("#38FFFFFF"));
        this.setHint(StringResources.getString(R.string.webview_urlbar_hint));
        this.suggestions = new AutoUrlAdapter(this.getContext(), this.getIncognitoMode(), new AutoUrlAdapter.AutoUrlListener() {
            @Override
            public final void onItemClick(UrlSuggestion urlSuggestion) {
                if (urlSuggestion != null) {
                    // Uses the suggestion's full address, with an http scheme added if it lacks
                    // one.
                    final String ensureHttpScheme = UrlUtils.getInstance().ensureHttpScheme(urlSuggestion.address);

                    if (tab != null && tab.webView != null) {
                        tab.webView.loadUrl(ensureHttpScheme);
                    }

                    hideKeyboard();
                    if (tab != null) {
                        tab.showTitleBar();
                    }
                }

            }

            @Override
            public final void onItemLongClick(final UrlSuggestion suggestion) {
                // Only suggestions from browsing history can be deleted; long presses on
                // popular-site suggestions do nothing.
                if (suggestion.fromHistory) {
                    View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_delete_history, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DefaultTheme));
                    dialogBuilder.setView(dialogView);
                    TextView historyTitle = (TextView) dialogView.findViewById(R.id.tv_history_title);
                    TextView historyUrl = (TextView) dialogView.findViewById(R.id.tv_history_url);

                    // Below API 23 the Context overload of setTextAppearance is used, because the
                    // single-argument form is not available there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        historyTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
                    } else {
                        historyTitle.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
                    }

                    historyUrl.setText(suggestion.url);
                    dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            // Cancelling reopens the suggestion dropdown.
                            showDropDown();
                        }
                    });
                    dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int n) {
                            // The database row is matched on the full address. HistoryCache.remove
                            // is given the stripped url and strips it again before looking it up.
                            RecordDatabase.getInstance().getWritableDatabase().delete("HISTORY", "URL = ?", new String[]{suggestion.address});
                            HistoryCache.getInstance().remove(suggestion.url);

                            // Also drops the item from the current list, so the reopened dropdown
                            // no longer shows it.
                            suggestions.remove(suggestion);
                            showDropDown();
                        }
                    });
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.show();
                }
            }
        });

        this.setAdapter(this.suggestions);
        // GO makes the keyboard's action key report IME_ACTION_GO, which the editor listener below
        // handles. NO_EXTRACT_UI keeps the fullscreen extract editor from being used.
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        this.setSingleLine(true);
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // Typing during a touch hands the display back to the mirror.
                if (selectionMode) {
                    mirrorField.setTextColor(getTextColors());
                    UrlBar.this.setTextColor(Color.TRANSPARENT);
                    selectionMode = false;
                }

                String query = UrlBar.this.getText().toString();

                if (UrlBar.this.suggestions != null) {
                    // && binds before ||. A completion is recomputed when the edit replaces as
                    // many characters as it removes, when there is no previous query, or when the
                    // text changed without getting shorter than the previous query. Deletions take
                    // the else branch: going from "goog" to "goo" just copies "goo" to the mirror,
                    // so backspace removes a completion instead of restoring it.
                    if (before == count || UrlBar.this.suggestions.query == null || !query.equals(UrlBar.this.suggestions.query) && UrlBar.this.suggestions.query.length() <= query.length()) {
                        // An empty query in this branch leaves the mirror and the stored query as
                        // they were.
                        if (query.length() != 0) {
                            final String findUrl = AutoUrlAdapter.findUrl(query);
                            // If there is no completion, or it equals the query, the mirror shows
                            // the plain text.
                            if (findUrl != null && !findUrl.equals(query)) {
                                UrlBar.this.suggestions.query = query;
                                final SpannableStringBuilder mirror = new SpannableStringBuilder(findUrl);
                                // Highlights only the completed tail, e.g. typed "goo" and
                                // completion "google.com" spans 3 to 10. This assumes findUrl is
                                // at least as long as the query.
                                mirror.setSpan(new BackgroundColorSpan(getHighlightColor()), query.length(), findUrl.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mirrorField.setText(mirror);
                                // The mirror takes this field's cursor position, so the caret
                                // appears in the same place.
                                mirrorField.setSelection(UrlBar.this.getSelectionStart());
                            } else {
                                UrlBar.this.suggestions.query = query;
                                mirrorField.setText(UrlBar.this.getText());
                                mirrorField.setSelection(UrlBar.this.getSelectionStart());
                            }
                        }
                    } else {
                        UrlBar.this.suggestions.query = query;
                        mirrorField.setText(getText());
                        mirrorField.setSelection(getSelectionStart());
                    }
                }
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                // Losing focus ends editing: the keyboard and mask are hidden and the title bar
                // returns.
                if (!hasFocus) {
                    hideKeyboard();
                    tab.showTitleBar();
                }
            }
        });
        this.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires on the GO action or on the release of the Enter key.
                // The mirror text is submitted, so a shown completion is what gets loaded.
                // Returning false keeps default handling.
                if (actionId == EditorInfo.IME_ACTION_GO || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    if (tab != null) {
                        tab.showTitleBar();
                    }

                    search(mirrorField.getText().toString());
                }
                return false;
            }
        });
        this.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Returning false passes every key on to default handling.
                return false;
            }
        });
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
            }
        });
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                // Returning false lets the long click go on to default handling.
                return false;
            }
        });
        this.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            }
        });
        // Suggestions open after a single typed character.
        this.setThreshold(1);
        this.setPrivateImeOptions("defaultInputmode=english;");
        // Remembered so that onConfigurationChanged can detect a rotation.
        this.orientation = this.getResources().getConfiguration().orientation;
        this.setDropDownBackgroundDrawable(new ColorDrawable((!this.getIncognitoMode()) ? Color.parseColor("#E6E6E6") : Color.parseColor("#4a4a4a")));
        // The dropdown sits 8 dp below the field and spans the full screen width.
        this.setDropDownVerticalOffset(ScreenMetrics.getInstance().dpToPx(8));
        this.setDropDownWidth(ScreenMetrics.getInstance().getScreenWidth());
    }

    /**
     * Removes every background highlight span from editable over the range from 0 to this field's
     * length. After a completion is appended, both texts have the same length, so the whole mirror
     * text is covered.
     */
    private void removeHighlight(Editable editable) {
        for (BackgroundColorSpan span :
                editable.getSpans(0, this.getText().length(), BackgroundColorSpan.class)) {
            editable.removeSpan(span);
        }
    }

    // While touched, this field shows its own text and the mirror field is hidden.
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // On press, a pending completion becomes real text: with "goo" typed and mirror
        // "google.com", "gle.com" is appended and the cursor stays at 3.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getText().length() != mirrorField.getText().length()) {
                int length = this.getText().length();
                this.append(mirrorField.getText().subSequence(this.getText().length(), mirrorField.getText().length()));
                this.setSelection(length);
                // The append above has already copied the mirror's tail together with its
                // highlight span; only now is the mirror's own span removed.
                this.removeHighlight(mirrorField.getText());
                this.textAppended = true;
            }

            // This field takes the mirror's text color and the mirror turns transparent, so the
            // real, editable text is what is shown and touched.
            if (!this.selectionMode) {
                this.setTextColor(mirrorField.getTextColors());
                mirrorField.setTextColor(Color.TRANSPARENT);
                this.selectionMode = true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP && this.selectionMode) {
            // The tail appended on touch down carries the copied highlight, which is removed now.
            if (this.textAppended) {
                this.removeHighlight(this.getText());
                this.textAppended = false;
            }
            mirrorField.setTextColor(this.getTextColors());
            this.setTextColor(Color.TRANSPARENT);
            // The mirror gets the cursor and horizontal scroll, so it lines up over this field
            // before it becomes visible again.
            mirrorField.setSelection(this.getSelectionStart());
            mirrorField.setScrollX(this.getScrollX());
            this.selectionMode = false;
        }

        // The event still goes to the superclass for normal cursor placement.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    protected final void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Guards against calls that arrive before the constructor has assigned mirrorField. After
        // that, the mirror follows every cursor move and scroll.
        if (mirrorField != null && this.getText() != null) {
            mirrorField.setSelection(this.getSelectionStart());
            mirrorField.setScrollX(this.getScrollX());
        }
    }

    @Override
    public final boolean dispatchKeyEventPreIme(final KeyEvent keyEvent) {
        // Catches the Back key on release before the IME consumes it; returning true stops
        // further handling.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            tab.showTitleBar();
            this.hideKeyboard();
            return true;
        }
        return super.dispatchKeyEventPreIme(keyEvent);
    }

    /**
     * Hides the keyboard using this field's window token, and also hides the rack's mask overlay.
     */
    private void hideKeyboard() {
        ((InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getWindowToken(), 0);
        WebPageRack.getInstance().hideMask();
    }

    public final void search(final String input) {
        // The reachability check and the direct load use the scheme-ensured address; the search
        // fallback encodes the raw input instead.
        final String ensureHttpScheme = UrlUtils.getInstance().ensureHttpScheme(input);
        NetworkChecker networkChecker = NetworkChecker.getInstance();
        // The check runs on its own thread. The callback posts to the WebView so the load happens
        // on its UI thread.
        new NetworkCheckThread(networkChecker, ensureHttpScheme, new NetworkChecker.NetworkCheckCallback() {
            @Override
            public final void onResult(final boolean reachable) {
                if (reachable) {
                    if (tab != null && tab.webView != null) {
                        tab.webView.post(new LoadUrlRunnable(UrlBar.this, tab.webView, ensureHttpScheme));
                    }
                } else {
                    try {
                        // URLEncoder turns spaces into plus signs, so "hello world" becomes
                        // q=hello+world. If encoding throws, nothing is loaded.
                        final String searchUrl = "http://www.google.com/search?q=" + URLEncoder.encode(input, "utf-8");
                        if (tab != null && tab.webView != null) {
                            tab.webView.post(new LoadUrlRunnable(UrlBar.this, tab.webView, searchUrl));
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    @Override
    public final void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A rotation changes the screen width, so the dropdown is resized to match.
        if (orientation != configuration.orientation) {
            setDropDownWidth(ScreenMetrics.getInstance().getScreenWidth());
        }
        orientation = configuration.orientation;
    }

    @Override
    protected final void onVisibilityChanged(final View view, final int visibility) {
        super.onVisibilityChanged(view, visibility);

        // Only INVISIBLE restores the title bar; GONE and VISIBLE do not.
        if (visibility == View.INVISIBLE) {
            tab.showTitleBar();
        }
    }
}
