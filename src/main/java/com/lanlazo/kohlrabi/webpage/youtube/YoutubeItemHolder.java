/*
 * Inflates one list row for a video and fills it from the shared ThumbnailCache each time bind is
 * called. The constructor finds the image and title views and exposes the row through the
 * inherited view field. bind records the item, casts it to YoutubeItem and looks up its video id.
 * When there is no cached entry, bitmap or title, it falls back to a default image and a no-title
 * string.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

public final class YoutubeItemHolder extends ItemBinder {

    private View itemView;
    private Context context;
    private ImageView thumbView = null;
    private TextView titleView = null;

    public YoutubeItemHolder(ViewGroup parent, Context context) {
        this.context = context;
        // Passing the parent with attachToRoot false lets the row get layout params from the
        // parent while leaving the actual attachment to the caller.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_item, parent, false);

        thumbView = (ImageView) itemView.findViewById(R.id.iv_thumb);
        titleView = (TextView) itemView.findViewById(R.id.tv_youtube_title);

        // The popup attaches its click listener to this inherited view right after construction,
        // so it must be set before the constructor returns.
        view = itemView;
    }

    @Override
    public void bind(ItemPredicate item) {
        // The stored item is what the click listener reads at tap time. Any item passed here must
        // be a YoutubeItem, or the cast below throws ClassCastException.
        this.item = item;
        YoutubeItem youtubeItem = (YoutubeItem) item;
        if(thumbView != null) {
            Bitmap bitmap = null;
            // get never creates an entry, so binding an id with nothing cached leaves the cache
            // unchanged and shows the default image.
            Thumbnail thumb = ThumbnailCache.getInstance().get(youtubeItem.videoId);
            if(thumb != null) {
                bitmap = thumb.bitmap;
            }
            if(bitmap != null) {
                thumbView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            } else {
                thumbView.setImageResource(R.drawable.youtube_default);
            }
        }
        if(titleView != null) {
            String title = null;
            // The bitmap and the title are checked separately, so an entry that has a title but no
            // bitmap still shows its title next to the default image.
            Thumbnail thumb = ThumbnailCache.getInstance().get(youtubeItem.videoId);
            if(thumb != null) {
                title = thumb.title;
            }
            if(title == null) {
                title = StringResources.getString(R.string.youtube_popup_item_no_title);
            }

            titleView.setText(title);
        }
    }
}
