/*
 * Shows a dialog for entering a URL, built entirely in code, that rejects invalid addresses and
 * ones already stored as redirect URLs and hands an accepted one to a BrowserPickedListener.
 * createView assembles a title block and a block with the input, a divider, a hidden error row and
 * the Cancel and OK buttons. The error row and divider are kept in fields so the OK handler can
 * show an error and the text listener can clear it again. The constructor builds the dialog
 * through the base class and asks for the soft keyboard to stay visible.
 */
package com.lanlazo.kohlrabi.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.util.base.BaseDialog;

import java.util.ArrayList;
import java.util.Arrays;

public final class RedirectUrlDialog extends BaseDialog {
    /**
     * These fields are filled by createView and stay null until it has run, which is why the
     * handlers check them.
     */
    EditText urlInput = null;
    LinearLayout errorLayout = null;
    TextView errorView;
    View divider = null;
    /**
     * May be null; the OK handler then dismisses without passing the URL on.
     */
    BrowserPickedListener callback = null;

    public RedirectUrlDialog(Context context, BrowserPickedListener callback) {
        super(context);
        this.callback = callback;
        // Calls the base createDialog directly, past this class's empty override, so the base
        // implementation runs here, once, after callback has been assigned.
        super.createDialog();
        // Asks for the keyboard to be shown whenever the window gets input focus, so typing can
        // start at once.
        this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // The dialog is created once in the constructor through the base implementation
    @Override
    protected final void createDialog() {
    }

    /**
     * Returns the given parameters untouched, applying no size or position changes.
     */
    protected final WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams layoutParams) {
        return layoutParams;
    }

    @Override
    protected final View createView() {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The root holds two stacked blocks: title and subtitle first, then input, divider, error
        // row and buttons.
        linearLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));

        //title
        LinearLayout titleLayout = new LinearLayout(this.context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // The title block uses 20 dp top and 24 dp side margins, matching the main block below.
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.topMargin = ScreenMetrics.getInstance().dpToPx(20);
        titleLayoutParams.leftMargin = ScreenMetrics.getInstance().dpToPx(24);
        titleLayoutParams.rightMargin = ScreenMetrics.getInstance().dpToPx(24);

        titleLayout.setLayoutParams(titleLayoutParams);

        TextView titleTextView = new TextView(this.context);
        LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTextViewParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(8);
        titleTextView.setText(StringResources.getString(R.string.redirect_popup_title));
        titleTextView.setLayoutParams(titleTextViewParams);

        // setTextAppearance(int) exists only from API 23; older versions need the overload taking
        // a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            titleTextView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        } else {
            titleTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        }
        // Set after the text appearance, which would otherwise replace the colour.
        titleTextView.setTextColor(Color.BLACK);
        titleLayout.addView(titleTextView);

        TextView subTitleTextView = new TextView(this.context);
        LinearLayout.LayoutParams subTitleTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subTitleTextView.setText(StringResources.getString(R.string.redirect_popup_subtitle));
        subTitleTextView.setTextColor(Color.BLACK);
        // Alpha 0.54 on black gives a grey secondary line below the title.
        subTitleTextView.setAlpha(0.54f);
        subTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        subTitleTextView.setLayoutParams(subTitleTextViewParams);

        titleLayout.addView(subTitleTextView);
        linearLayout.addView(titleLayout);
        //title end

        //contentLayout
        LinearLayout mainLayout = new LinearLayout(this.context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The main block adds a 14 dp bottom margin under the button row.
        mainLayoutParams.topMargin = ScreenMetrics.getInstance().dpToPx(20);
        mainLayoutParams.leftMargin = ScreenMetrics.getInstance().dpToPx(24);
        mainLayoutParams.rightMargin = ScreenMetrics.getInstance().dpToPx(24);
        mainLayoutParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(14);
        mainLayout.setLayoutParams(mainLayoutParams);


        urlInput = new EditText(this.context);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        urlInput.setText("http://");
        // Single line keeps the Enter key from inserting a line break into the address.
        urlInput.setSingleLine();
        urlInput.setTextColor(Color.parseColor("#DD000000"));
        urlInput.setPadding(0, ScreenMetrics.getInstance().dpToPx(-1), 0, ScreenMetrics.getInstance().dpToPx(-1));
        urlInput.setIncludeFontPadding(false);
        urlInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        urlInput.setPrivateImeOptions("defaultInputmode=english;");
        // With a transparent background the EditText draws no underline of its own; the divider
        // view below draws the line instead.
        urlInput.setBackgroundColor(Color.TRANSPARENT);
        urlInput.setLayoutParams(editTextParams);
        urlInput.setHintTextColor(Color.parseColor("#38797979"));
        urlInput.setHint(R.string.redirect_popup_url_placeholder);
        urlInput.setSelection(urlInput.getText().length());
        urlInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            // Any edit, including deleting, hides a shown error and brings back the divider,
            // undoing what the OK handler did on rejection.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (errorLayout != null) {
                    // INVISIBLE rather than GONE keeps the error row's space reserved, so the
                    // buttons do not move when an error appears or goes.
                    errorLayout.setVisibility(View.INVISIBLE);
                }

                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }

            }

            public void afterTextChanged(Editable text) {

            }
        });
        mainLayout.addView(urlInput);

        // The 1 dp divider under the input is swapped with the 2 dp red underline of the error row
        // whenever an error is shown or cleared.
        this.divider = new View(this.context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(1));
        dividerParams.topMargin = ScreenMetrics.getInstance().dpToPx(4);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(Color.BLACK);
        divider.setVisibility(View.VISIBLE);
        divider.setAlpha(0.26f);
        mainLayout.addView(this.divider);

        // The error row stacks a red underline over a line holding the message text and an icon.
        this.errorLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams errorLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorLayoutParams.topMargin = ScreenMetrics.getInstance().dpToPx(0);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setLayoutParams(errorLayoutParams);

        View errorUnderline = new View(context);
        // 2 dp high, twice the divider's height, in the same red as the message text.
        LinearLayout.LayoutParams errorUnderlineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(2));
        errorUnderline.setLayoutParams(errorUnderlineParams);
        errorUnderline.setBackgroundColor(Color.parseColor("#DB4437"));
        errorLayout.addView(errorUnderline);
        LinearLayout doubleLayout = new LinearLayout(context);
        LinearLayout.LayoutParams doubleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        doubleLayoutParams.topMargin = ScreenMetrics.getInstance().dpToPx(4);
        doubleLayoutParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(8);
        doubleLayout.setLayoutParams(doubleLayoutParams);
        doubleLayout.setOrientation(LinearLayout.HORIZONTAL);

        errorView = new TextView(this.context);
        LinearLayout.LayoutParams errorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorViewParams.gravity = Gravity.LEFT;
        // Weight 1 lets the message take all the width the icon, at weight 0, leaves.
        errorViewParams.weight = 1;
        errorView.setTextColor(Color.parseColor("#DB4437"));
        errorView.setLayoutParams(errorViewParams);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        doubleLayout.addView(errorView);
        ImageView errorImgView = new ImageView(context);

        LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imgViewParams.gravity = Gravity.RIGHT;
        imgViewParams.weight = 0;
        errorImgView.setImageResource(R.drawable.ic_redirect_incorrecturl);
        errorImgView.setLayoutParams(imgViewParams);
        doubleLayout.addView(errorImgView);
        errorLayout.addView(doubleLayout);
        // Starts hidden, but as INVISIBLE it already takes up its height in the layout.
        errorLayout.setVisibility(View.INVISIBLE);
        mainLayout.addView(errorLayout);

        LinearLayout buttonParentLinearLayout = new LinearLayout(context);

        LinearLayout.LayoutParams buttonParentLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Buttons sit right-aligned, Cancel before OK, each 74 by 36 dp.
        buttonParentLinearLayout.setGravity(Gravity.RIGHT);
        buttonParentLinearLayout.setLayoutParams(buttonParentLinearLayoutParams);

        TextView cancelButton = new TextView(context);
        // Both buttons are TextViews with a ripple background rather than Button widgets.
        LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(ScreenMetrics.getInstance().dpToPx(74), ScreenMetrics.getInstance().dpToPx(36));
        cancelButton.setText(StringResources.getString(R.string.redirect_popup_cancel));
        cancelButton.setTextColor(Color.parseColor("#6A6DFC"));
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setLayoutParams(cancelButtonParams);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel closes the dialog without calling callback.
                dismiss();
            }
        });

        cancelButton.setBackground(context.getResources().getDrawable(R.drawable.ripple_effect));
        buttonParentLinearLayout.addView(cancelButton);
        TextView okButton = new TextView(context);
        LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(ScreenMetrics.getInstance().dpToPx(74), ScreenMetrics.getInstance().dpToPx(36));
        okButton.setText(StringResources.getString(R.string.redirect_popup_ok));
        okButton.setTextColor(Color.parseColor("#6A6DFC"));
        okButton.setGravity(Gravity.CENTER);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okButton.setTypeface(null, Typeface.BOLD);
        okButton.setLayoutParams(okButtonParams);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL is checked in two steps: UrlUtils.isValidUrl first, then an exact match
                // against the stored redirect URLs; only a URL passing both reaches callback.
                String url = urlInput.getText().toString();
                // On rejection the dialog stays open showing the error, and the next edit hides it
                // again.
                if (!UrlUtils.isValidUrl(url)) {
                    String message = StringResources.getString(R.string.redirect_popup_invalid_url);
                    if (errorLayout != null) {
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                    if (errorView != null) {
                        errorView.setText(message);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Read at click time, so URLs stored while the dialog is open are also
                    // compared.
                    String[] redirectUrls = AppSettings.getRedirectUrls();
                    // Comparison is exact string equality, so the same address with and without a
                    // trailing slash counts as two entries; a null list counts as no stored URLs.
                    if (redirectUrls != null && new ArrayList<>(Arrays.asList(redirectUrls)).contains(url)) {
                        String message = StringResources.getString(R.string.redirect_popup_exist_url);
                        if (errorLayout != null) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                        if (errorView != null) {
                            errorView.setText(message);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Passing the URL on is all that happens here; nothing in this class
                        // writes it to AppSettings.
                        if (callback != null) {
                            callback.onUrlEntered(url);
                        }

                        // Dismissed after the callback returns, also when callback is null.
                        dismiss();
                    }
                }
            }
        });
        okButton.setBackground(context.getResources().getDrawable(R.drawable.ripple_effect));
        buttonParentLinearLayout.addView(okButton);
        mainLayout.addView(buttonParentLinearLayout);
        linearLayout.addView(mainLayout);

        return linearLayout;
    }

    /**
     * Receives the URL only once it has passed both checks.
     */
    public interface BrowserPickedListener {
        void onUrlEntered(String url);
    }
}
