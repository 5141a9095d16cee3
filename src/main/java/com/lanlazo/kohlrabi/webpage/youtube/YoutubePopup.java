/*
 * Shows a system-alert dialog that lists YouTube videos by id, each row showing its cached
 * thumbnail and title through YoutubeItemHolder. The constructor stores the ids, sets the window
 * type and only then explicitly runs the base dialog setup. createView builds a title bar with an
 * icon, two text lines and a close button, and places a RecyclerView from createRecyclerView below
 * it. Each item's Matcher tries to open its video in the YouTube app through launchYoutube and
 * shows a toast if that fails. A row click dismisses the popup when the item's matches() reports
 * true.
 */
package com.lanlazo.kohlrabi.webpage.youtube;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;

import java.util.ArrayList;

public final class YoutubePopup extends BaseDialog {
    /**
     * Ids to list, one row each, in this order. createRecyclerView reads them, so they must be set
     * before the view is built.
     */
    private ArrayList<String> videoIds;

    public YoutubePopup(Context context, ArrayList<String> videoIds) {
        super(context);
        this.videoIds = videoIds;

        // TYPE_SYSTEM_ALERT makes the window an overlay above other apps, which Android allows
        // only with the draw-over-other-apps permission.
        windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Because this class overrides createDialog with an empty body, the base setup runs only
        // through this explicit super call, after videoIds and windowType are assigned.
        super.createDialog();
    }

    /**
     * One YoutubeItem is built per entry in videoIds, keeping order and duplicates. An adapter
     * turns these into YoutubeItemHolder rows, and a LinearLayoutManager stacks them vertically.
     */
    private RecyclerView createRecyclerView() {

        RecyclerView recyclerView = new RecyclerView(context);

        // Every row uses the same holder type, so viewType is ignored.
        ItemAdapter adapter = new ItemAdapter() {
            @Override
            protected ItemBinder createItemBinder(ViewGroup parent, int viewType) {
                final ItemBinder holder = new YoutubeItemHolder(parent, context);
                // The listener reads holder.item when the tap happens rather than capturing one
                // item, so a recycled row acts on whatever item it is bound to at that moment.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YoutubeItem item = (YoutubeItem) holder.item;
                        // A holder that has not been bound yet has a null item, and its click is
                        // ignored; otherwise the popup closes only if matches() reports true.
                        if(item != null && item.matches()) {
                            dismiss();
                        }
                    }
                });
                return holder;
            }
        };

        recyclerView.setAdapter(adapter);

        ArrayList<ItemPredicate> list = new ArrayList<>();
        // Each anonymous Matcher captures its own loop variable, so every row launches the id it
        // was built for.
        for (final String videoId : videoIds) {
            list.add(new YoutubeItem(videoId, new ItemPredicate.Matcher() {
                @Override
                public boolean matches(ItemPredicate item) {
                    // On success the coin scroller is dismissed as well, but only while
                    // ServiceViewManager.getInstance() is non-null. On failure a short toast is
                    // shown and nothing else changes.
                    if (launchYoutube(videoId)) {
                        if(ServiceViewManager.getInstance() != null) {
                            CoinScroller.getInstance().dismiss();
                        }
                    } else {
                        Toast.makeText(context, StringResources.getString(R.string.toast_launch_youtube_failed), Toast.LENGTH_SHORT).show();
                    }
                    // Returns true whether or not the launch succeeded.
                    return true;
                }
            }));
        }
        // The adapter was already attached before its items were filled, so notifyDataSetChanged
        // is what makes the RecyclerView load them.
        adapter.items = list;
        adapter.notifyDataSetChanged();

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Weight 1 inside the vertical parent lets the list take the height left below the 72dp
        // title bar.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.weight = 1;
        recyclerView.setLayoutParams(param);

        return recyclerView;
    }

    /**
     * Builds the whole hierarchy in code: a vertical root with the title bar first and the list
     * second. Because it calls createRecyclerView, videoIds must already be set when this runs.
     */
    @Override
    protected View createView() {
        LinearLayout parent = new LinearLayout(context);
        {
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setBackgroundColor(Color.parseColor("#FAFAFA"));

            {
                RelativeLayout titleBar = new RelativeLayout(context);
                {
                    // dp values go through ScreenMetrics.dpToPx, so the bar height and padding
                    // scale with screen density.
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenMetrics.getInstance().dpToPx(72));
                    titleBar.setPadding(ScreenMetrics.getInstance().dpToPx(22), 0, ScreenMetrics.getInstance().dpToPx(16), 0);
                    titleBar.setLayoutParams(param);
                    titleBar.setBackgroundColor(Color.parseColor("#6A6DFC"));
                    titleBar.setGravity(Gravity.CENTER_VERTICAL);

                    {
                        LinearLayout titleLayout = new LinearLayout(context);
                        {
                            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
                            titleLayout.setGravity(Gravity.CENTER_VERTICAL);
                            RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // The title group is pinned to the left edge and the close button to
                            // the right edge of the same RelativeLayout, both centred vertically.
                            titleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            titleLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);

                            titleLayout.setLayoutParams(titleLayoutParam);

                            {
                                LinearLayout textLayout = new LinearLayout(context);
                                // The 30dp left padding opens a gap between the icon, added before
                                // this block, and the two text lines.
                                textLayout.setPadding(ScreenMetrics.getInstance().dpToPx(30), 0, 0, 0);
                                textLayout.setOrientation(LinearLayout.VERTICAL);
                                textLayout.setGravity(Gravity.CENTER_VERTICAL);


                                {
                                    TextView titleText = new TextView(context);
                                    {
                                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        param2.gravity = Gravity.BOTTOM;

                                        titleText.setText(StringResources.getString(R.string.youtube_popup_title));
                                        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                        titleText.setTextColor(Color.parseColor("#FFFFFF"));
                                        titleText.setLayoutParams(param2);

                                        // setTextAppearance(int) exists only from API 23 (M);
                                        // older versions need the overload that takes a Context.
                                        // The call comes after setTextSize and setTextColor, so
                                        // any size or color the style defines replaces the values
                                        // set above.
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            titleText.setTextAppearance(R.style.AppBaseTheme);
                                        } else {
                                            titleText.setTextAppearance(context, R.style.AppBaseTheme);
                                        }


                                        textLayout.addView(titleText);
                                    }

                                    TextView descText = new TextView(context);
                                    {
                                        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        param2.gravity = Gravity.TOP;

                                        descText.setText(StringResources.getString(R.string.youtube_popup_subtitle));
                                        descText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                        // In this ARGB string, B2 is the alpha (178 of 255, about
                                        // 70%), giving a slightly see-through white for the
                                        // subtitle.
                                        descText.setTextColor(Color.parseColor("#B2FFFFFF"));
                                        descText.setLayoutParams(param2);

                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            descText.setTextAppearance(R.style.AppBaseTheme);
                                        } else {
                                            descText.setTextAppearance(context, R.style.AppBaseTheme);
                                        }

                                        textLayout.addView(descText);
                                    }
                                }

                                ImageView icon = new ImageView(context);
                                {
                                    LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    iconParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                                    icon.setLayoutParams(iconParam);
                                    icon.setImageResource(R.drawable.ic_youtube_white);
                                }

                                // The icon is added first, so it sits to the left of the title and
                                // subtitle in the horizontal layout.
                                titleLayout.addView(icon);
                                titleLayout.addView(textLayout);
                            }

                            titleBar.addView(titleLayout);
                        }

                        ImageView close = new ImageView(context);
                        {
                            RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            closeParam.addRule(RelativeLayout.CENTER_VERTICAL);

                            close.setLayoutParams(closeParam);

                            close.setImageResource(R.drawable.ic_clear_white);

                            // The close button only dismisses the popup and launches nothing.
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dismiss();
                                }
                            });

                            titleBar.addView(close);
                        }
                    }

                    parent.addView(titleBar);
                }

                // The list is built last so that it appears under the title bar in the vertical
                // root.
                RecyclerView view = createRecyclerView();
                parent.addView(view);

            }
        }
        return parent;
    }

    /**
     * Left empty so that only the explicit super.createDialog() call in the constructor runs the
     * base setup.
     */
    @Override
    protected void createDialog() {}

    /**
     * Returns the incoming params unchanged.
     */
    @Override
    protected WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams params) {
        return params;
    }

    private boolean launchYoutube(String videoId) {
        try {

            Intent youtubeApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId));
            youtubeApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(youtubeApp);

            return true;

        } catch (Exception ex) {
            // Any exception, such as ActivityNotFoundException when no installed app handles the
            // URI, becomes false, and the Matcher turns that into a toast.
            return false;
        }
    }
}
