/*
 * Inflates one bookmark row and fills it from a BookmarkItem. The constructor finds the row's
 * views and sizes the thumbnail to 16:9 of the padded screen width. It also fixes the description
 * at two lines so rows share a height. bind loads the image with Glide and shows the title,
 * description and a host derived from the url, with fallback strings for an empty title or
 * description. bind casts its argument to BookmarkItem, so this holder serves bookmark rows only.
 */
package com.lanlazo.kohlrabi.record.bookmark;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class BookmarkViewHolder extends ItemBinder {
    private ImageView thumbnail;
    private TextView titleView;
    private TextView descriptionView;
    private TextView urlView;

    /**
     * Used for Glide requests and, below API 23, for loading the ripple drawable.
     */
    private Context context;


    @Override
    public final void bind(ItemPredicate itemPredicate) {
        // Stored first so the fragment's click listeners read the row now shown.
        this.item = itemPredicate;
        BookmarkItem bookmarkItem = (BookmarkItem)itemPredicate;
        if (this.thumbnail != null) {
            // The placeholder drawable shows until Glide delivers the image.
            Glide.with(this.context)
                    .load(bookmarkItem.imageUrl)
                    .placeholder(R.drawable.bookmark_default)
                    .into(this.thumbnail);
        }
        if (this.titleView != null) {
            String string = bookmarkItem.title;
            // Null and empty titles both get the fallback text.
            if (string == null || string.length() == 0) {
                string = StringResources.getString(R.string.record_bookmark_item_no_title);
            }
            this.titleView.setText(string);
        }
        if (this.descriptionView != null) {
            String string = bookmarkItem.description;
            if (string == null || string.length() == 0) {
                string = StringResources.getString(R.string.record_bookmark_item_no_content);
            }
            this.descriptionView.setText(string);
        }
        if (this.urlView != null) {
            TextView textView = this.urlView;
            textView.setText(UrlUtils.getStrippedHost(bookmarkItem.url));
        }
    }

    public BookmarkViewHolder(ViewGroup viewGroup, Context context) {
        this.context = context;
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bookmack_item, viewGroup, false);
        this.thumbnail = (ImageView)inflate.findViewById(R.id.iv_bookmark);
        this.titleView = (TextView)inflate.findViewById(R.id.tv_bookmack_title);
        this.descriptionView = (TextView)inflate.findViewById(R.id.tv_bookmack_description);
        this.urlView = (TextView)inflate.findViewById(R.id.tv_bookmack_url);
        LinearLayout linearLayout = (LinearLayout)inflate.findViewById(R.id.linear_bookmark);
        // Below API 23 the ripple background is set from code.
        if (Build.VERSION.SDK_INT < 23) {
            linearLayout.setBackground(this.context.getResources().getDrawable(R.drawable.ripple_effect));
        }
        // For example, at 3 px per dp this is 24, and a 1080 px screen gives (1080 - 48) * 9 / 16
        // = 9288 / 16 = 580 px after integer division.
        int n = ScreenMetrics.getInstance().dpToPx(8);
        // Thumbnail keeps a 16:9 ratio of the padded screen width.
        int thumbnailHeight = ((ScreenMetrics.getInstance().getScreenWidth() - n * 2) * 9) / 16;
        this.thumbnail.getLayoutParams().height = thumbnailHeight;
        // setHeight fixes the view at two line heights, so long and short descriptions take the
        // same space.
        this.descriptionView.setHeight(this.descriptionView.getLineHeight() * 2);
        this.view = inflate;
    }

}
