/*
 * Builds, in code, a dialog that asks for a quick link's name and URL, checks the URL, and gives
 * the URL, the name and an icon address to a caller's callback. createView lays out the title, the
 * two inputs with underlines, a hidden error row and the Cancel and OK buttons. It keeps the
 * inputs, the URL underline and the error views in fields that the listeners share. On OK the URL
 * is checked for form and for duplicates, then the page is fetched on a worker thread. Back on the
 * main thread a favicon address is found and the callback runs before the dialog closes, and
 * typing in either input clears any error shown.
 */
package com.lanlazo.kohlrabi.webpage.quicklink;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.FaviconFinder;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.util.base.BaseDialog;

import java.lang.reflect.Field;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Each instance builds one dialog in its constructor and reports a submission through the single
 * callback given there.
 */
public final class AddQuickLinkDialog extends BaseDialog {
	/**
	 * Gets the URL exactly as typed, the name as typed (possibly empty), and an icon address taken
	 * from the fetched page or made by appending /favicon.ico to the URL.
	 */
	public interface AddDialogCallback {
		void onSubmit(String url, String name, String iconUrl);
	}

	/**
	 * callback and windowType are assigned before the base createDialog runs. The override of
	 * createDialog in this class is empty, so this explicit super call is the one that does the
	 * work.
	 */
	public AddQuickLinkDialog(Context context, AddDialogCallback callback) {
		super(context);
		this.callback = callback;
		windowType = WindowManager.LayoutParams.TYPE_PHONE;
		super.createDialog();

		// Asks for the soft keyboard to be shown when the dialog window gets focus, so the user
		// can type at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	// Sets the cursor drawable through the hidden TextView field
	private static void applyCursorStyle(EditText editText) {
		// The cursor drawable is set by reflection on a private TextView field. If the field is
		// absent or access is refused, the exception is swallowed and the input keeps its default
		// cursor.
		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(editText, R.drawable.quicklinkdialogcursor);
		} catch (Exception e) {
		}
	}

	/**
	 * Empty, so any call that dispatches to this class does nothing; the constructor calls the
	 * base version itself.
	 */
	@Override
	protected void createDialog() {
	}

	/**
	 * These views are null until createView runs and are reassigned on each run. The listeners
	 * null-check errorLayout, errorText and underline before using them.
	 */
	EditText urlInput = null;
	EditText nameInput = null;
	LinearLayout errorLayout = null;
	View underline = null;
	AddDialogCallback callback = null;

	/**
	 * Builds the whole view tree. The root is a vertical column holding the title block and then
	 * the input block, and the input block holds the labels, inputs, underlines, error row and
	 * buttons.
	 */
	@Override
	protected View createView() {
		LinearLayout contentView = new LinearLayout(this.context);
		contentView.setOrientation(LinearLayout.VERTICAL);
		contentView.setBackgroundColor(Color.parseColor("#FAFAFA"));

		LinearLayout titleDiv = new LinearLayout(this.context);
		titleDiv.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = ScreenMetrics.getInstance().dpToPx(20);
		params.leftMargin = ScreenMetrics.getInstance().dpToPx(24);
		params.rightMargin = ScreenMetrics.getInstance().dpToPx(24);
		titleDiv.setLayoutParams(params);

		TextView titleText = new TextView(this.context);
		LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleTextParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(8);
		titleText.setText(StringResources.getInstance().getString(R.string.addquick_popup_title));
		titleText.setLayoutParams(titleTextParams);
		// The setTextAppearance(Context, int) form is used below API 23; from API 23 the
		// single-argument form takes its place.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			titleText.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
		} else {
			titleText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
		}
		titleText.setTextColor(Color.BLACK);
		titleDiv.addView(titleText);
		contentView.addView(titleDiv);

		LinearLayout inputDiv = new LinearLayout(this.context);
		inputDiv.setOrientation(LinearLayout.VERTICAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = ScreenMetrics.getInstance().dpToPx(20);
		params.leftMargin = ScreenMetrics.getInstance().dpToPx(24);
		params.rightMargin = ScreenMetrics.getInstance().dpToPx(24);
		params.bottomMargin = ScreenMetrics.getInstance().dpToPx(14);
		inputDiv.setLayoutParams(params);

		TextView nameTitleText = new TextView(this.context);
		LinearLayout.LayoutParams nameTitleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nameTitleTextParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(10);
		nameTitleText.setText(StringResources.getInstance().getString(R.string.addquick_popup_name));
		nameTitleText.setTextColor(0xFF000000);
		nameTitleText.setAlpha(0.38f);
		nameTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		nameTitleText.setLayoutParams(nameTitleTextParams);
		inputDiv.addView(nameTitleText);

		nameInput = new EditText(this.context);
		LinearLayout.LayoutParams nameInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		nameInput.setSingleLine();
		nameInput.setTextColor(Color.parseColor("#DD000000"));
		applyCursorStyle(nameInput);
		nameInput.setCursorVisible(true);
		// The padding of -1 dp at top and bottom, together with no font padding, pulls the text
		// closer to the underline below it.
		nameInput.setPadding(0, ScreenMetrics.getInstance().dpToPx(-1), 0, ScreenMetrics.getInstance().dpToPx(-1));
		nameInput.setIncludeFontPadding(false);
		nameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		nameInput.setBackgroundColor(Color.TRANSPARENT);
		// This private option string is passed to the input method, which may read it to start in
		// English input mode.
		nameInput.setPrivateImeOptions("defaultInputmode=english;");
		nameInput.setLayoutParams(nameInputParams);
		nameInput.setHintTextColor(Color.parseColor("#38797979"));
		nameInput.setHint(R.string.addquick_popup_name_placeholder);
		// The name input starts empty, so this puts the cursor at position 0.
		nameInput.setSelection(nameInput.getText().length());
		// Any edit to the name hides the error row and shows the URL underline again, so an error
		// stays visible only until the user types.
		nameInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (errorLayout != null) {
					errorLayout.setVisibility(View.INVISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
			}

			public void afterTextChanged(Editable s) {

			}
		});
		inputDiv.addView(nameInput);

		// This underline is local and is never hidden; only the URL underline swaps places with
		// the red error bar.
		View nameUnderline = new View(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(1));
		params.topMargin = ScreenMetrics.getInstance().dpToPx(4);
		params.bottomMargin = ScreenMetrics.getInstance().dpToPx(20);
		nameUnderline.setLayoutParams(params);
		nameUnderline.setBackgroundColor(0xFF000000);
		nameUnderline.setVisibility(View.VISIBLE);
		nameUnderline.setAlpha(0.26f);
		inputDiv.addView(nameUnderline);

		TextView urlTitleText = new TextView(this.context);
		LinearLayout.LayoutParams urlTitleTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		urlTitleTextParams.bottomMargin = ScreenMetrics.getInstance().dpToPx(10);
		urlTitleText.setText(StringResources.getInstance().getString(R.string.addquick_popup_url));
		urlTitleText.setTextColor(0xFF000000);
		urlTitleText.setAlpha(0.38f);
		urlTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		urlTitleText.setLayoutParams(urlTitleTextParams);
		inputDiv.addView(urlTitleText);

		urlInput = new EditText(this.context);
		LinearLayout.LayoutParams urlInputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Prefills the scheme so the user only types the host and path.
		urlInput.setText("http://");
		applyCursorStyle(urlInput);
		urlInput.setSingleLine();
		urlInput.setTextColor(Color.parseColor("#DD000000"));
		urlInput.setPadding(0, ScreenMetrics.getInstance().dpToPx(-1), 0, ScreenMetrics.getInstance().dpToPx(-1));
		urlInput.setIncludeFontPadding(false);
		urlInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		urlInput.setBackgroundColor(Color.TRANSPARENT);
		urlInput.setPrivateImeOptions("defaultInputmode=english;");
		urlInput.setLayoutParams(urlInputParams);
		urlInput.setHintTextColor(Color.parseColor("#38797979"));
		urlInput.setHint(R.string.addquick_popup_url_placeholder);
		urlInput.setCursorVisible(true);
		// Returning false from onCreateActionMode stops the selection toolbar from starting, so no
		// cut, copy or paste menu opens on this input.
		urlInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode actionMode) {

			}
		});
		urlInput.setSelection(urlInput.getText().length());
		// Same as for the name input: any edit hides the error and restores the URL underline.
		urlInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (errorLayout != null) {
					errorLayout.setVisibility(View.INVISIBLE);
				}
				if (underline != null) {
					underline.setVisibility(View.VISIBLE);
				}
			}

			public void afterTextChanged(Editable s) {

			}
		});
		inputDiv.addView(urlInput);

		// Stored in a field because validation hides it while the 2 dp red error bar takes its
		// place below the URL.
		underline = new View(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(1));
		params.topMargin = ScreenMetrics.getInstance().dpToPx(4);
		underline.setLayoutParams(params);
		underline.setBackgroundColor(0xFF000000);
		underline.setVisibility(View.VISIBLE);
		underline.setAlpha(0.26f);
		inputDiv.addView(underline);

		// Holds the red bar and a row with the message and an icon; validation and the fetch
		// result make it visible.
		errorLayout = new LinearLayout(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = ScreenMetrics.getInstance().dpToPx(0);
		errorLayout.setOrientation(LinearLayout.VERTICAL);
		errorLayout.setLayoutParams(params);

		View errorBar = new View(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(2));
		errorBar.setLayoutParams(params);
		errorBar.setBackgroundColor(Color.parseColor("#DB4437"));
		errorLayout.addView(errorBar);

		LinearLayout errorMessageLayout = new LinearLayout(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = ScreenMetrics.getInstance().dpToPx(4);
		params.bottomMargin = ScreenMetrics.getInstance().dpToPx(8);
		errorMessageLayout.setLayoutParams(params);
		errorMessageLayout.setOrientation(LinearLayout.HORIZONTAL);

		errorText = new TextView(this.context);
		LinearLayout.LayoutParams errorTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// With weight 1 the message takes all spare width, which pushes the icon, with weight 0,
		// to the right end.
		errorTextLayoutParams.gravity = Gravity.LEFT;
		errorTextLayoutParams.weight = 1.f;
		errorText.setTextColor(Color.parseColor("#DB4437"));
		errorText.setLayoutParams(errorTextLayoutParams);
		errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		errorMessageLayout.addView(errorText);

		ImageView errorIcon = new ImageView(this.context);
		LinearLayout.LayoutParams errorIconLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		errorIconLayoutParams.gravity = Gravity.RIGHT;
		errorIconLayoutParams.weight = 0.f;
		errorIcon.setImageResource(R.drawable.ic_redirect_incorrecturl);
		errorIcon.setLayoutParams(errorIconLayoutParams);
		errorMessageLayout.addView(errorIcon);

		errorLayout.addView(errorMessageLayout);
		// INVISIBLE rather than GONE keeps its space reserved, so showing an error does not shift
		// the buttons.
		errorLayout.setVisibility(View.INVISIBLE);

		inputDiv.addView(errorLayout);

		LinearLayout btnDiv = new LinearLayout(this.context);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		btnDiv.setOrientation(LinearLayout.HORIZONTAL);
		btnDiv.setGravity(Gravity.RIGHT);
		btnDiv.setLayoutParams(params);

		TextView cancelBtn = new TextView(this.context);
		LinearLayout.LayoutParams cancelBtnParams = new LinearLayout.LayoutParams(
				ScreenMetrics.getInstance().dpToPx(74), ScreenMetrics.getInstance().dpToPx(36));
		cancelBtn.setText(StringResources.getInstance().getString(R.string.addquick_popup_cancel));
		cancelBtn.setTextColor(Color.parseColor("#6A6DFC"));
		cancelBtn.setGravity(Gravity.CENTER);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		cancelBtn.setTypeface(null, Typeface.BOLD);
		cancelBtn.setLayoutParams(cancelBtnParams);
		// Cancel closes the dialog without calling the callback.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		btnDiv.addView(cancelBtn);

		TextView okBtn = new TextView(this.context);
		LinearLayout.LayoutParams okBtnParams = new LinearLayout.LayoutParams(
				ScreenMetrics.getInstance().dpToPx(74), ScreenMetrics.getInstance().dpToPx(36));
		okBtn.setText(StringResources.getInstance().getString(R.string.addquick_popup_ok));
		okBtn.setTextColor(Color.parseColor("#6A6DFC"));
		okBtn.setGravity(Gravity.CENTER);
		okBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		okBtn.setTypeface(null, Typeface.BOLD);
		okBtn.setLayoutParams(okBtnParams);
		// Checks run in order: URL form, then duplicates, then a page fetch. Each failure shows
		// its own message and leaves the dialog open for editing.
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = urlInput.getText().toString();
				// The text is checked as typed and is not trimmed or changed.
				if (!UrlUtils.getInstance().isValidUrl(url)) {
					if (errorLayout != null) {
						errorLayout.setVisibility(View.VISIBLE);
					}
					if (errorText != null) {
						errorText.setText(StringResources.getInstance().getString(R.string.addquick_popup_invalid_url));
					}
					if (underline != null) {
						underline.setVisibility(View.INVISIBLE);
					}
					return;
				} else if (QuickLinkManager.getInstance().hasQuickLink(url)) {
					if (errorLayout != null) {
						errorLayout.setVisibility(View.VISIBLE);
					}
					if (errorText != null) {
						errorText.setText(StringResources.getInstance().getString(R.string.addquick_popup_exist_url));
					}
					if (underline != null) {
						underline.setVisibility(View.INVISIBLE);
					}
					return;
				} else {
					// The page is fetched on a worker thread, because the network may not be used on
					// the main thread; it waits until the page loads or the 3000 ms timeout passes, and
					// any failure gives null. The result is handled back on the main thread.
					final String pageUrl = url;
					// The clicked view is kept so its post can run the result handling on the main
					// thread, where views may be changed.
					final View button = view;
					new Thread(new Runnable() {
						@Override
						public void run() {
							final Document document = fetchDocument(pageUrl);
							button.post(new Runnable() {
								@Override
								public void run() {
									String url = pageUrl;
									// A failed or timed-out fetch shows the no-connection message,
									// and the dialog stays open for another try.
									if (document == null) {
										if (errorLayout != null) {
											errorLayout.setVisibility(View.VISIBLE);
										}
										if (errorText != null) {
											errorText.setText(StringResources.getInstance().getString(R.string.addquick_popup_no_connect));
										}
										if (underline != null) {
											underline.setVisibility(View.INVISIBLE);
										}
										return;
									}
									// The name is read when the fetch ends, not at the click, so
									// edits made while waiting are included.
									String name = nameInput.getText().toString();
									String iconUrl = FaviconFinder.getInstance().findIconUrl(document);
									if (iconUrl == null) {
										iconUrl = url + "/favicon.ico";
									}
									// The callback is skipped if null, but the dialog is dismissed
									// either way.
									if (callback != null) {
										callback.onSubmit(url, name, iconUrl);
									}
									dismiss();
								}
							});
						}
					}).start();
				}
			}
		});
		btnDiv.addView(okBtn);

		inputDiv.addView(btnDiv);
		contentView.addView(inputDiv);

		return contentView;
	}

	/**
	 * Returns the params unchanged, so the base window layout is kept.
	 */
	@Override
	protected WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams params) {
		return params;
	}

	/**
	 * Set in createView; the OK handler writes the message that fits the failed check.
	 */
	TextView errorText;

	/**
	 * Blocks until the page loads or the 3000 ms timeout passes, so it must run off the main
	 * thread. Any exception, including a timeout, gives null.
	 */
	static Document fetchDocument(String url) {
		org.jsoup.nodes.Document doc = null;
		try {
			doc = Jsoup.connect(url).timeout(3000).get();
		} catch (Exception e) {
		}
		return doc;
	}
}
