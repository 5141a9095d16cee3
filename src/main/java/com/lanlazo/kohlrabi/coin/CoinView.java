/*
 * A coin view: inflates the coin_base layout into itself, shows the given background resource and
 * a default icon, and puts a CircularProgressDrawable into the progress image. Subclasses drive
 * the ring through setProgress and swap the icon through setIconResource or setIconUrl, which load
 * through Glide.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.CircularProgressDrawable;
import com.lanlazo.kohlrabi.util.ScreenMetrics;

public class CoinView extends FrameLayout {

	private FrameLayout container;
	ImageView icon = null;

	private CircularProgressDrawable progressDrawable = null;
	
	public CoinView(Context context, int backgroundResId) {
		super(context);
		setUI(backgroundResId);
	}

	private void setUI(int backgroundResId) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root parameters are not applied; the container
		// is attached as a child at the end of setUI.
		container = (FrameLayout) inflater.inflate(R.layout.coin_base, null);
		
		ImageView background = (ImageView) container.findViewById(R.id.iv_brakground);
		background.setImageResource(backgroundResId);
		
		icon = (ImageView) container.findViewById(R.id.iv_icon);
		icon.setImageResource(R.drawable.ic_tab_default);
		
		ImageView iv = (ImageView)container.findViewById(R.id.iv_progress);

        // The ring's radius is 4 dp less than the coin height.
        float circleRadius = CoinDimens.getInstance().getCoinHeight()-ScreenMetrics.getInstance().dpToPx(4);
        // stroke width of 2dp, refreshing the metrics first when needed
        ScreenMetrics screenMetrics = ScreenMetrics.getInstance();
        if (ScreenMetrics.isZero(screenMetrics.metrics.density)) {
            screenMetrics.updateMetrics();
        }
        // The stroke is truncated to whole pixels: a density of 2.75 gives 5.5, stored as 5.
        float strokeWidth = (int) (screenMetrics.metrics.density * 2.0F);
        progressDrawable = new CircularProgressDrawable(circleRadius, strokeWidth);
        iv.setImageDrawable(progressDrawable);

        addView(container);
	}
	
	/**
	 * The drawable is created once in setUI; invalidateSelf makes it redraw with the new value.
	 */
	protected final void setProgress(float progress) {
		if(progressDrawable != null) {
			CircularProgressDrawable progressDrawable = this.progressDrawable;
			progressDrawable.progress = progress;
			progressDrawable.invalidateSelf();
		}
	}
	
	/**
	 * Returns 0 when no drawable was created.
	 */
	protected float getProgress() {
        if(progressDrawable == null) return 0;
		return progressDrawable.progress;
	}
	
	protected final void setIconResource(int resid) {
		if(icon!=null)
			Glide.with(getContext()).load("").placeholder(resid).into(icon);
	}
	/**
	 * The default tab icon shows as the placeholder until the image at iconUrl loads.
	 */
	protected final void setIconUrl(String iconUrl) {
		if(icon!=null)
			Glide.with(getContext()).load(iconUrl).placeholder(R.drawable.ic_tab_default).into(icon);
	}
}
