/*
 * Shows a dialog listing apps that can take some shared content, and reports the app the user
 * picks. One constructor resolves the candidate activities itself from a ShareTarget type, and the
 * other takes a ready list and always uses a system alert window. createView builds a title
 * header, a RecyclerView of ShareAppItem rows bound by ShareAppViewHolder, and a cancel bar.
 * Choosing a row calls OnAppSelectedListener with that row's ResolveInfo and then dismisses the
 * dialog; cancel dismisses without a callback.
 */
package com.lanlazo.kohlrabi.webpage.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.ActivityResolver;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.util.ArrayList;
import java.util.List;

public final class ShareAppPopup extends BaseDialog {
	private String title;
	private int type;
	private String content;

	private OnAppSelectedListener listener;
	private List<ResolveInfo> resolveInfos;

	public interface OnAppSelectedListener {
		void onAppSelected(ResolveInfo resolveInfo);
	}

	public static final class ShareTarget {
		protected ShareTarget() {
		}

		/**
		 * Kinds of target the first constructor can resolve; any other value leaves the list
		 * empty.
		 */
		public static final int BROWSER = 1, MAIL = 2, IMAGE = 3, TEXT = 4;
		private static final int[] VALUES = {
				BROWSER, MAIL, IMAGE, TEXT
		};
	}

	/**
	 * The type is one of the ShareTarget constants. It is used only while resolveInfos stays null.
	 * systemAlert shows the dialog as a system alert window.
	 */
	public ShareAppPopup(Context context, String title, int type, String content, boolean systemAlert, OnAppSelectedListener listener) {
		super(context);
		this.title = title;
		this.type = type;
		this.content = content;
		this.listener = listener;
		// A null list makes createView resolve targets from type and content instead.
		this.resolveInfos = null;
		if(systemAlert)
			this.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		super.createDialog();
	}

	/**
	 * Lists the given activities in their order; type stays 0, so passing a null list yields an
	 * empty popup.
	 */
	public ShareAppPopup(Context context, String title, List<ResolveInfo> resolveInfos, String content, OnAppSelectedListener listener) {
		super(context);
		this.title = title;
		this.content = content;
		this.listener = listener;
		this.resolveInfos = resolveInfos;
		// Unlike the first constructor, this one always shows as a system alert window.
		this.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		super.createDialog();
	}

	// The dialog is created from the constructors once the fields are set.
	@Override
	protected final void createDialog() {

	}

	@Override
	protected final View createView() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#FAFAFA"));

		LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		FrameLayout headLayout = (FrameLayout)inflater.inflate(R.layout.shareapp_head_item, null);

		TextView tv = (TextView)headLayout.findViewById(R.id.tv_share_head);
		tv.setText(title);
		// The Context-taking setTextAppearance is the only form before API 23; from API 23 the
		// single-argument form replaces it.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			tv.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
		} else {
			tv.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
		}
		tv.setTextColor(Color.BLACK);

		layout.addView(headLayout);

		RecyclerView recyclerView = new RecyclerView(context);

		ItemAdapter adapter = new ItemAdapter() {
			@Override
			protected ItemBinder createItemBinder(ViewGroup viewGroup, int viewType) {
				// The click listener reads binder.item at click time, so it follows whatever item
				// the holder is currently bound to.
				final ItemBinder binder = new ShareAppViewHolder(viewGroup);
				binder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The popup closes only when matches() returns true; the matchers built in
						// addItems notify the listener and always return true.
						if(binder.item != null && binder.item.matches()) {
							ShareAppPopup.this.dismiss();
						}
					}
				});
				return binder;
			}
		};

		recyclerView.setAdapter(adapter);

		ArrayList<ItemPredicate> items = null;
		// Each type queries the package manager with an intent that apps handling that kind of
		// share declare.
		if(resolveInfos == null) {
			items = new ArrayList<>();

			// Text targets come from ActivityResolver using the shared content itself; content is
			// not read for the other types.
			if (type == ShareTarget.TEXT) {
				addItems(items, ActivityResolver.getInstance().queryShareTargets(content));
			} else if (type == ShareTarget.BROWSER) {

				ActivityResolver ar = ActivityResolver.getInstance();
				PackageManager packageManager = MainApplication.getInstance().getPackageManager();
				// A sample http URL with the BROWSABLE category matches activities that open web
				// links.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("http://www.google.com"));
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

				// MATCH_ALL turns off the package manager's default result filtering; this call
				// passes true to sortAndFilter, while the mail and image cases pass false.
				addItems(items, ar.sortAndFilter(packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL), true));

			} else if (type == ShareTarget.MAIL) {

				ActivityResolver ar = ActivityResolver.getInstance();
				PackageManager packageManager = MainApplication.getInstance().getPackageManager();
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				// A bare mailto: URI with ACTION_SENDTO matches email clients rather than every
				// app that accepts text.
				intent.setData(Uri.parse("mailto:"));

				addItems(items, ar.sortAndFilter(packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL), false));

			} else if (type == ShareTarget.IMAGE) {

				ActivityResolver ar = ActivityResolver.getInstance();
				PackageManager packageManager = MainApplication.getInstance().getPackageManager();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");

				addItems(items, ar.sortAndFilter(packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL), false));


			}
		} else {
			items = new ArrayList<>();
			// addItems takes an ArrayList, so the given List is copied into one.
			addItems(items, new ArrayList<>(resolveInfos));
		}

		// Items are set after the adapter is attached, so notifyDataSetChanged is needed to show
		// them.
		adapter.items = items;
		adapter.notifyDataSetChanged();
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the list take the height left after the fixed 55dp button bar, which keeps
		// the cancel button in view.
		listParams.weight = 1;
		recyclerView.setLayoutParams(listParams);

		layout.addView(recyclerView);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(55));
		buttonLayoutParams.weight = 0;
		buttonLayout.setLayoutParams(buttonLayoutParams);

		View divider = new View(context);
		LinearLayout.LayoutParams layoutParamsDivider = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(1));
		layoutParamsDivider.gravity = Gravity.TOP;
		divider.setLayoutParams(layoutParamsDivider);
		// A 1dp translucent black line separates the list from the button bar.
		divider.setBackgroundColor(Color.parseColor("#1E000000"));
		buttonLayout.addView(divider);

		TextView buttonTextView = new TextView(context);
		LinearLayout.LayoutParams buttonTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		buttonTextParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		buttonTextParams.rightMargin = ScreenMetrics.getInstance().dpToPx(16);
		buttonTextView.setText(StringResources.getInstance().getString(R.string.share_popup_cancel));
		buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		buttonTextView.setTypeface(null, Typeface.BOLD);
		buttonTextView.setTextColor(Color.parseColor("#6A6DFC"));
		buttonTextView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

		buttonTextView.setLayoutParams(buttonTextParams);
		buttonTextView.setBackground(context.getResources().getDrawable(R.drawable.ripple_effect));
		buttonTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Cancel dismisses without calling the listener.
				ShareAppPopup.this.dismiss();
			}
		});

		buttonLayout.addView(buttonTextView);
		layout.addView(buttonLayout);
		return layout;
	}

	@Override
	protected final WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams layoutParams) {
		// Window parameters are used as BaseDialog prepares them.
		return layoutParams;
	}

	/**
	 * Wraps each ResolveInfo, in source order, in a ShareAppItem whose matcher forwards that
	 * activity to the listener, skipping the call if no listener was given.
	 */
	private void addItems(ArrayList<ItemPredicate> target, ArrayList<ResolveInfo> source) {

		// An empty source adds nothing and returns early.
		if (source.size() == 0) {
			return;
		}

		for(ResolveInfo resolveInfo : source) {
			target.add(new ShareAppItem(new ItemPredicate.Matcher() {
				@Override
				public boolean matches(ItemPredicate item) {
					ShareAppItem appItem = (ShareAppItem) item;
					if(listener != null) {
						listener.onAppSelected(appItem.resolveInfo);
					}
					return true;
				}
			}, resolveInfo));
		}
	}
}
