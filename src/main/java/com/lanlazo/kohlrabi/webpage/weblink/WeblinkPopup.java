/*
 * Builds the dialog for a link in a web page: a header showing the URL above a list of actions,
 * each a PopupMenuItem drawn by PopupViewHolder. createView assembles the items once, picks which
 * ones to show from isVideo and from the WebView's current hit test, and fixes each item's enabled
 * flag at that moment. Tapping an enabled row whose matches() returns true dismisses the dialog.
 * The save-image action looks up a file name on a background thread and hands the result back
 * through a Handler, which then saves the image, enqueues a download or asks for storage
 * permission.
 */
package com.lanlazo.kohlrabi.webpage.weblink;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.ClipboardHelper;
import com.lanlazo.kohlrabi.util.PermissionDialogHelper;
import com.lanlazo.kohlrabi.util.ScreenMetrics;
import com.lanlazo.kohlrabi.util.ShareLauncher;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.UrlUtils;
import com.lanlazo.kohlrabi.util.base.BaseDialog;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;
import com.lanlazo.kohlrabi.webpage.download.DownloadHelper;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class WeblinkPopup extends BaseDialog {
    /**
     * Link the dialog acts on: shown in the header and used by the new-tab, incognito, copy, share
     * and send-video items.
     */
    String url;
    /**
     * Supplies the WebView whose hit test decides and feeds the image items.
     */
    WebPageRoot webpage;
    private boolean isVideo;

    public WeblinkPopup(Context context, String url, WebPageRoot webPageRoot, boolean video) {
        super(context);
        this.isVideo = false;
        this.url = url;
        this.webpage = webPageRoot;
        this.isVideo = video;
        // The window type is set before super.createDialog() so that it is already in place when
        // the base class builds the window.
        this.windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // All fields are assigned before this call, so they are set for anything the base class
        // calls back into, such as createView, which reads url, webpage and isVideo.
        super.createDialog();
    }

    /**
     * Keeps the trimmed text after the last '/' or '\\', so a header-supplied name cannot carry a
     * directory; for example "a/b\\c.png" gives "c.png", while "dir/" gives "" and so null, as do
     * "." and "..".
     */
    private static String lastPathSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1).trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }

    /**
     * True when the WebView's last recorded hit test was on an image, plain or inside a link; it
     * reads the hit test at each call, so two calls can differ if the WebView records a new hit
     * between them.
     */
    private boolean isImageHit() {
        boolean z = false;
        WebView.HitTestResult result = webpage.webView.getHitTestResult();
        if (result == null) {
            return false;
        }
        int type = result.getType();
        // SRC_IMAGE_ANCHOR_TYPE is an image inside a link.
        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return true;
        }
        return z;
    }

    /**
     * Empty, so any call to createDialog() on this class does nothing; the constructor reaches the
     * base implementation directly through super.createDialog().
     */
    @Override
    protected final void createDialog() {
    }

    @Override
    protected final WindowManager.LayoutParams adjustLayoutParams(WindowManager.LayoutParams layoutParams) {
        return layoutParams;
    }

    /**
     * Builds the whole content view: the URL header, then a RecyclerView whose adapter receives
     * the action list. Items are added in a fixed order, and each enabled flag is evaluated here
     * rather than when the row is tapped.
     */
    @Override
    protected final View createView() {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        // A vertical orientation puts the header row above the item list.
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
        // Adds 8 dp of bottom padding, converted to pixels through ScreenMetrics, below the last
        // row.
        linearLayout.setPadding(0, 0, 0, ScreenMetrics.getInstance().dpToPx(8));
        // Inflated with no parent, so the layout's root layout parameters are dropped and addView
        // gives the header default ones.
        LinearLayout headLayout = (LinearLayout) ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weblink_head_item, null);
        ((TextView) headLayout.findViewById(R.id.tv_weblink_head)).setText(this.url);
        linearLayout.addView(headLayout);
        RecyclerView popupView = new RecyclerView(this.context);
        ItemAdapter itemAdapter = new ItemAdapter() {
            @Override
            protected final ItemBinder createItemBinder(ViewGroup viewGroup, int i) {
                // The click reads holder.item at tap time, not at creation, so a recycled row acts
                // on whatever item was bound to it last.
                final ItemBinder holder = new PopupViewHolder(viewGroup);
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        PopupMenuItem popupMenuItem = (PopupMenuItem) holder.item;
                        // The null check covers a row that has not been bound yet; disabled rows
                        // ignore taps, and the dialog closes only when matches() returns true.
                        if (popupMenuItem != null && popupMenuItem.enabled && popupMenuItem.matches()) {
                            dismiss();
                        }
                    }
                });
                return holder;
            }
        };
        popupView.setAdapter(itemAdapter);
        // Rows appear in insertion order: new tab, incognito tab, copy link, share, then the
        // optional save and send rows.
        ArrayList<ItemPredicate> arrayList = new ArrayList<>();
        Drawable drawable = this.context.getResources().getDrawable(R.drawable.ic_add_circle_outline_black);
        StringResources instance = StringResources.getInstance();
        String string = StringResources.getString(R.string.weblink_popup_item_new_tab);
        arrayList.add(new PopupMenuItem(drawable, string, true, new ItemPredicate.OnSelectListener() {
            @Override
            public final boolean onSelect(ItemPredicate item) {
                // Passes the link with false; the incognito item below makes the same call with
                // true.
                CoinManager.getInstance().addCoinLast(url, false);
                return true;
            }
        }));
        drawable = this.context.getResources().getDrawable(R.drawable.ic_incognito_black);
        instance = StringResources.getInstance();
        string = StringResources.getString(R.string.weblink_popup_item_incognito_tab);
        arrayList.add(new PopupMenuItem(drawable, string, true, new ItemPredicate.OnSelectListener() {
            @Override
            public final boolean onSelect(ItemPredicate item) {
                CoinManager.getInstance().addCoinLast(url, true);
                return true;
            }
        }));
        drawable = this.context.getResources().getDrawable(R.drawable.ic_copy_link_black);
        instance = StringResources.getInstance();
        string = StringResources.getString(R.string.weblink_popup_item_copy_link);
        arrayList.add(new PopupMenuItem(drawable, string, true, new ItemPredicate.OnSelectListener() {
            @Override
            public final boolean onSelect(ItemPredicate item) {
                // Copies the link under the label "Copied Link", then confirms it with a short
                // toast.
                ClipboardHelper.copyText(WeblinkPopup.this.context, "Copied Link", url);
                Context context = WeblinkPopup.this.context;
                StringResources instance = StringResources.getInstance();
                Toast.makeText(context, StringResources.getString(R.string.toast_clipboard_address), Toast.LENGTH_SHORT).show();
                return true;
            }
        }));
        drawable = this.context.getResources().getDrawable(R.drawable.ic_share_black);
        instance = StringResources.getInstance();
        string = StringResources.getString(R.string.weblink_popup_item_share);
        arrayList.add(new PopupMenuItem(drawable, string, true, new ItemPredicate.OnSelectListener() {
            @Override
            public final boolean onSelect(ItemPredicate item) {
                Context context = WeblinkPopup.this.context;
                StringResources instance = StringResources.getInstance();
                // Opens a second popup that offers share targets for the URL as text; the chosen
                // activity's package and class name go to ShareLauncher, with the URL passed as
                // both of the last two arguments.
                new ShareAppPopup(context, StringResources.getString(R.string.share_popup_on_weblink_title), ShareAppPopup.ShareTarget.TEXT, url, true, new ShareAppPopup.OnAppSelectedListener() {
                    @Override
                    public final void onAppSelected(ResolveInfo resolveInfo) {
                        ShareLauncher.launchTargetIfNeeded(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, url, url);
                    }
                }).show();
                return true;
            }
        }));
        // Save image is listed for every link that is not a video but is enabled only when the hit
        // test found an image, so other links show it dimmed.
        if (!this.isVideo) {
            drawable = this.context.getResources().getDrawable(R.drawable.ic_saveimage_black);
            instance = StringResources.getInstance();
            string = StringResources.getString(R.string.weblink_popup_item_save_image);
            boolean isImageHit = isImageHit();
            arrayList.add(new PopupMenuItem(drawable, string, isImageHit, new ItemPredicate.OnSelectListener() {
                @Override
                public final boolean onSelect(ItemPredicate item) {
                    boolean z;
                    // Reads the hit test again at tap time; a null extra makes onSelect return
                    // false without starting anything.
                    final String extra = WeblinkPopup.this.webpage.webView.getHitTestResult().getExtra();
                    if (extra != null) {
                        // The no-argument Handler binds to the looper of the thread running
                        // onSelect, so handleMessage runs there once the background lookup posts
                        // its message.
                        final Handler nameHandler = new Handler() {
                            @Override
                            public final void handleMessage(Message message) {
                                super.handleMessage(message);
                                // Uses a fresh hit-test extra, not the value captured at tap time;
                                // if it has become null, nothing is saved.
                                String extra = WeblinkPopup.this.webpage.webView.getHitTestResult().getExtra();
                                if (extra != null) {
                                    String fileName = message.getData().getString("fileName");
                                    // With no name from the header (absent, not in the extended
                                    // form, or the request failed), the name is guessed from the
                                    // URL instead.
                                    if (fileName == null) {
                                        UrlUtils instance = UrlUtils.getInstance();
                                        fileName = UrlUtils.guessFileName(extra);
                                    }
                                    // Placeholder or unusable names fall back to a timestamped .jpg name.
                                    boolean keepName = false;
                                    if (fileName != null && !fileName.equals("downloadfile.bin") && !fileName.equals("images.bin")) {
                                        UrlUtils instance2 = UrlUtils.getInstance();
                                        // Keeping the name also requires extra to pass isValidUrl,
                                        // so an extra that fails that check is always saved under
                                        // the timestamp name.
                                        keepName = UrlUtils.isValidUrl(extra);
                                    }
                                    if (!keepName) {
                                        // The fallback name is a 14-digit year-to-second stamp
                                        // followed by ".jpg".
                                        fileName = String.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + ".jpg");
                                    }
                                    UrlUtils instance3 = UrlUtils.getInstance();
                                    // Three outcomes: an invalid URL containing "data:image" is
                                    // decoded and saved directly, any other invalid URL only shows
                                    // a failure toast, and a valid URL is enqueued if storage
                                    // permission is granted, otherwise the permission dialog is
                                    // shown and nothing is downloaded.
                                    if (!UrlUtils.isValidUrl(extra)) {
                                        if (extra.contains("data:image")) {
                                            DownloadHelper.getInstance().saveBase64Image(extra, fileName);
                                        } else {
                                            MainApplication instance4 = MainApplication.getInstance();
                                            StringResources instance5 = StringResources.getInstance();
                                            Toast.makeText(instance4, StringResources.getString(R.string.toast_download_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        if (DownloadHelper.checkStoragePermission()) {
                                            DownloadHelper.enqueueDownload(extra, fileName);
                                        } else {
                                            PermissionDialogHelper.getInstance().showPermissionDialog(PermissionDialogHelper.DialogType.STORAGE);
                                        }
                                    }
                                }
                            }
                        };
                        // Reads the file name from the Content-Disposition header off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                // The message is obtained up front so that one is always sent,
                                // with or without a name attached.
                                Message obtainMessage = nameHandler.obtainMessage();
                                String encoded;
                                String headerField;
                                try {
                                    URLConnection openConnection = new URL(extra).openConnection();
                                    openConnection.connect();
                                    headerField = openConnection.getHeaderField("Content-Disposition");
                                    // Only the header is read: the connection is let go with
                                    // its unread body.
                                    if (openConnection instanceof HttpURLConnection) {
                                        ((HttpURLConnection) openConnection).disconnect();
                                    }
                                    // Only the extended form such as filename*=UTF-8''my%20pic.png
                                    // is handled: the text after the first '' pair, here
                                    // "my%20pic.png", is percent-decoded to "my pic.png" and then
                                    // cut to its last path segment.
                                    if (!(headerField == null || headerField.indexOf("''") == -1)) {
                                        encoded = headerField.split("''")[1];
                                        // Re-reading the string's ISO-8859-1 bytes as UTF-8 turns
                                        // raw UTF-8 bytes that arrived as single Latin-1
                                        // characters back into real characters before
                                        // percent-decoding; an ASCII-only name passes through
                                        // unchanged.
                                        headerField = lastPathSegment(URLDecoder.decode(new String(encoded.getBytes("ISO-8859-1"), "UTF-8"), "UTF-8"));
                                        if (headerField != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("fileName", headerField);
                                            obtainMessage.setData(bundle);
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any failure here, such as a bad URL, a network error or an
                                    // unsupported encoding, leaves the message without data.
                                    e.printStackTrace();
                                }
                                // Sent in every case, so the handler always runs and falls back to
                                // a guessed name when no fileName is attached.
                                nameHandler.sendMessage(obtainMessage);
                            }
                        }).start();
                        // Returns true as soon as the lookup thread starts; the actual save
                        // happens later, in nameHandler.
                        z = true;
                    } else {
                        z = false;
                    }
                    return z;
                }
            }));
        }
        // Send Image is added for any image hit, even on a video link; only without an image hit
        // do video links get Send Video. Both rows are enabled from DownloadHelper's ready flag as
        // read at this moment.
        if (isImageHit()) {
            drawable = this.context.getResources().getDrawable(R.drawable.ic_send_image);
            boolean ready = DownloadHelper.getInstance().ready;
            arrayList.add(new PopupMenuItem(drawable, "Send Image", ready, new ItemPredicate.OnSelectListener() {
                @Override
                public final boolean onSelect(ItemPredicate item) {
                    // Names the file by the same rule as the save item, but from the URL guess
                    // alone, with no header lookup.
                    String extra = WeblinkPopup.this.webpage.webView.getHitTestResult().getExtra();
                    if (extra == null) {
                        return false;
                    }
                    UrlUtils instance = UrlUtils.getInstance();
                    String guessFileName = UrlUtils.guessFileName(extra);
                    // Placeholder or unusable names fall back to a timestamped .jpg name.
                    boolean keepName = false;
                    if (guessFileName != null && !guessFileName.equals("downloadfile.bin") && !guessFileName.equals("images.bin")) {
                        UrlUtils instance2 = UrlUtils.getInstance();
                        keepName = UrlUtils.isValidUrl(extra);
                    }
                    if (!keepName) {
                        guessFileName = String.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + ".jpg");
                    }
                    // Hands the page, the code 501, the image source and the chosen name to
                    // DownloadHelper.startDownload; the send-video item calls it with 502 instead.
                    DownloadHelper.getInstance().startDownload(WeblinkPopup.this.webpage, 501, extra, guessFileName);
                    return true;
                }
            }));
        } else if (this.isVideo) {
            drawable = this.context.getResources().getDrawable(R.drawable.ic_send_image);
            boolean ready = DownloadHelper.getInstance().ready;
            arrayList.add(new PopupMenuItem(drawable, "Send Video", ready, new ItemPredicate.OnSelectListener() {
                @Override
                public final boolean onSelect(ItemPredicate item) {
                    UrlUtils instance = UrlUtils.getInstance();
                    // Uses the dialog's URL rather than the hit test and keeps the guessed name as
                    // it is, with no timestamp fallback.
                    String guessFileName = UrlUtils.guessFileName(url);
                    DownloadHelper.getInstance().startDownload(WeblinkPopup.this.webpage, 502, url, guessFileName);
                    return true;
                }
            }));
        }
        // The finished list replaces the adapter's items in one step, and the adapter is then told
        // that all of its data has changed.
        itemAdapter.items = arrayList;
        itemAdapter.notifyDataSetChanged();
        popupView.setLayoutManager(new LinearLayoutManager(popupView.getContext()));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 with wrap-content height lets the list take the space left under the header
        // when the dialog's height is limited.
        layoutParams.weight = 1.0f;
        popupView.setLayoutParams(layoutParams);
        linearLayout.addView(popupView);
        return linearLayout;
    }
}
