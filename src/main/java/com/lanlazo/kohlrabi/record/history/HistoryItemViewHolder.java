/*
 * Builds and fills one history row. The constructor inflates the row layout, adds a divider view
 * that draws a line along its bottom, and looks up the title, host, time and icon views. bind()
 * then writes the item into whichever of those views were found. It loads the thumbnail through
 * Glide and turns the visit time into a relative or full-date label.
 */
package com.lanlazo.kohlrabi.record.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HistoryItemViewHolder extends ItemBinder {

    private FrameLayout itemView;
    private Context context;
    private TextView titleView = null, urlView = null, timeView = null;
    /**
     * Used by this row's divider; its width and colour are set again on every draw.
     */
    Paint dividerPaint = new Paint();
    private ImageView iconView = null;

    public HistoryItemViewHolder(ViewGroup parent, Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        itemView = (FrameLayout) inflater.inflate(R.layout.history_item, parent, false);
        // FrameLayout gives a child added without params full width and height, so the divider
        // spans the whole row and draws its line at the row's bottom.
        itemView.addView(new DividerView(this.context));
        this.titleView = (TextView) itemView.findViewById(R.id.tv_history_title);
        this.urlView = (TextView) itemView.findViewById(R.id.tv_history_url);
        this.timeView = (TextView) itemView.findViewById(R.id.tv_history_time);
        this.iconView = (ImageView) itemView.findViewById(R.id.iv_history_icon);
        this.view = itemView;
    }

    @Override
    public void bind(ItemPredicate item) {
        // Kept so the click listeners can read the item bound to this holder.
        this.item = item;
        HistoryItem itemInfo = (HistoryItem) item;
        if (this.titleView != null) {
            String title = itemInfo.title;
            // Only null falls back to the placeholder string; an empty title is shown as is.
            if (title == null) title = StringResources.getInstance().getString(R.string.record_history_item_no_title);
            this.titleView.setText(title);
        }
        if (this.iconView != null) {
            String thumbnailUrl = itemInfo.thumbnailUrl;
            // The placeholder drawable shows while Glide loads the thumbnail.
            Glide.with(this.context).load(thumbnailUrl).placeholder(R.drawable.history_thumbnail).into(this.iconView);
        }
        if (this.urlView != null) {
            this.urlView.setText(UrlUtils.getInstance().getStrippedHost(itemInfo.url));
        }
        if (this.timeView != null) {
            String timeText;
            long visitedAt = itemInfo.visitedAt;
            // Both values are in seconds, as the conversion to milliseconds below shows.
            long diff = TimeUtil.getInstance().getTimeSeconds() - visitedAt;
            if (diff < 30 * 60) {
                // Counts round down and add one, so 0 to 59 s shows 1 minute and 90 s shows 2;
                // this branch covers only differences under 30 minutes.
                int diffMin = (int)Math.floor(diff / 60.0f) + 1;
                if(diffMin == 1)
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_min, diffMin);
                else
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_mins, diffMin);
            }
            else if (diff < 24 * 60 * 60) {
                // For example, 1800 s gives floor(0.5) + 1 = 1 hour and 5400 s gives 2 hours; a
                // difference just under a day shows 24 hours.
                int diffHour = (int) Math.floor(diff / 3600.0f) + 1;
                if(diffHour == 1)
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_hour, diffHour);
                else
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_hours, diffHour);
            }
            else if (diff < 7 * 24 * 60 * 60) {
                // For example, 90000 s gives floor(1.04) + 1 = 2 days.
                int diffDay = (int) Math.floor(diff / (24 * 3600.0f)) + 1;
                if(diffDay == 1)
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_day, diffDay);
                else
                    timeText = StringResources.getInstance().getString(R.string.record_history_item_days, diffDay);
            }
            else {
                Date date = new Date();
                date.setTime(visitedAt * 1000);
                // Visits a week old or older show full weekday and month names, a two-digit day
                // and the year, always in English and in the device's time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM, dd yyyy", Locale.ENGLISH);
                timeText = sdf.format(date);
            }
            this.timeView.setText(timeText);
        }
    }

    private final class DividerView extends View {

        public DividerView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // A stroke of 1 dp, drawn 1 px above the bottom edge.
            dividerPaint.setStrokeWidth(ScreenMetrics.getInstance().dpToPx(1));
            dividerPaint.setColor(Color.parseColor("#EEEEEE"));
            canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, dividerPaint);
        }
    }
}
