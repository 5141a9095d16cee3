/*
 * Supplies URL suggestions from the browsing history to an autocomplete list. The filter ignores
 * the typed constraint and searches with the public query field instead, keeping every history
 * entry whose URL starts with it. Each publish replaces the adapter's contents, and each row shows
 * the URL, plus the title when there is one, in light or dark colors. Taps and long taps on a row
 * go to the AutoUrlListener given at construction. Callers set query before filtering, since a
 * null query yields an empty list.
 */
package com.lanlazo.kohlrabi.webpage.autocomplete;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.util.ScreenMetrics;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AutoUrlAdapter extends ArrayAdapter<UrlSuggestion>  {
    /**
     * Holds the most recently built row; getView overwrites it on every call.
     */
    private View view;
    private boolean darkTheme;
    AutoUrlListener listener;

    public interface AutoUrlListener {
        public void onItemClick(UrlSuggestion item);
        public void onItemLongClick(UrlSuggestion item);
    }

    private UrlFilter filter = new UrlFilter();
    public AutoUrlAdapter(Context context, boolean dark, AutoUrlListener listener) {
        super(context, R.layout.auto_url_text);
        this.darkTheme = dark;
        this.listener = listener;
    }

    /**
     * Prefix that performFiltering searches with; while it is null, filtering clears the
     * suggestions.
     */
    public String query = null;

    public View getView(int position, View convertView, ViewGroup parent) {
        final UrlSuggestion item = this.getItem(position);
        final String url;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        view = inflater.inflate(R.layout.auto_url_item, null);
        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.frame_url);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        // Rows with a title get room for two lines, 62dp instead of 48dp.
        layoutParams.height = ScreenMetrics.getInstance().dpToPx((item.title == null) ? 48 : 62);

        if(item.title != null) {
            String title = item.title;
            TextView tv = (TextView)view.findViewById(R.id.tv_auto_title);
            tv.setText(title);
            tv.setVisibility(View.VISIBLE);
            if (darkTheme) {
                tv.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                tv.setTextColor(Color.parseColor("#333333"));
            }
        }
        url = item.url;
        TextView urlView = (TextView)view.findViewById(R.id.tv_auto_url);
        urlView.setText(url);

        if (darkTheme) {
            view.setBackgroundColor(Color.parseColor("#505050"));
        } else {
            view.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

        // Each listener captures the item for this position, so the callback receives the
        // suggestion this row shows.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
        frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(item);
                return true;
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public final class UrlFilter extends Filter {

        /**
         * A chosen suggestion is turned into its URL, so the text field receives the URL rather
         * than the suggestion object's toString.
         */
        @Override
        public CharSequence convertResultToString(Object value)
        {
            UrlSuggestion entry = (UrlSuggestion)value;
            return entry.url;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults suggestion = new FilterResults();
            // The constraint is not used; a null query leaves count at 0 and values null, which
            // publishResults treats as no results.
            if(query != null) {
                final CopyOnWriteArrayList<UrlSuggestion> suggestions = search(query);
                suggestion.values = suggestions;
                suggestion.count = suggestions.size();
            }
            return suggestion;
        }

        @Override
        protected void publishResults(CharSequence constrant, FilterResults results) {
            // Runs on the UI thread; clearing first means an empty result empties the list instead
            // of leaving old suggestions.
            clear();
            if(results != null && results.count > 0) {
                addAll((CopyOnWriteArrayList<UrlSuggestion>)results.values);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Walks every cached history entry in order and keeps those whose URL starts with query;
     * matching is case-sensitive, and an empty query matches every entry.
     */
    public static CopyOnWriteArrayList<UrlSuggestion> search(String query) {
        final CopyOnWriteArrayList<UrlSuggestion> entry = new CopyOnWriteArrayList<>();
        for(final HistoryEntry e : HistoryCache.getInstance().entries) {
            if(e.url.startsWith(query))
                entry.add(new UrlSuggestion(e.address, e.url, e.title, e.fromHistory));
        }
        return entry;
    }

    /**
     * Returns the URL of the first cached entry whose URL starts with query, or null when none
     * does.
     */
    public static String findUrl(String query) {
        for(final HistoryEntry e : HistoryCache.getInstance().entries) {
            if(e.url.startsWith(query)) {
                return e.url;
            }
        }
        return null;
    }
}
