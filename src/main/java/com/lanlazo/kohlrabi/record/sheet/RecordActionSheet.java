/*
 * Shows a bottom sheet of actions for one history or bookmark record: open it in a new or private
 * tab, copy its link or text, share it, and remove it. createView titles the sheet with the
 * record's URL and fills a RecyclerView with six SheetItem rows, each carrying a Matcher that
 * performs its action. A row click goes through SheetItemClickListener, which closes the sheet
 * only when the row is enabled and its action returns true. Removal is handed back to the caller
 * through ActionListener. Sharing opens a ShareAppPopup, and the app picked there comes back
 * through ResolveCallback.
 */
package com.lanlazo.kohlrabi.record.sheet;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkItem;
import com.lanlazo.kohlrabi.record.history.HistoryItem;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ClipboardHelper;
import com.lanlazo.kohlrabi.util.PermissionSettingLauncher;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.ShareLauncher;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.base.BottomSheet;
import com.lanlazo.kohlrabi.util.base.ItemAdapter;
import com.lanlazo.kohlrabi.util.base.ItemBinder;
import com.lanlazo.kohlrabi.util.base.ItemPredicate;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;

import java.util.ArrayList;

public final class RecordActionSheet extends BottomSheet {

    public interface ActionListener {
        void onAction();
    }

    // 리스너
    ActionListener listener = null;

    // 속해 있는 레이아웃
    private LinearLayout mLayout;

    // HistoryItem 또는 BookmarkItem
    private ItemPredicate item = null;

    // 생성자 : 3개 인자 받음.
    public RecordActionSheet(Context context, ItemPredicate item, ActionListener listener) {
        super(context);
        this.item = item;
        this.listener = listener;

        // This runs only after item and listener are set, because createView reads them.
        // The overridden setupSheet is empty, so any earlier call to it does nothing.
        super.setupSheet();
    }

    // 비워 두고, 생성자에서 필드 설정 후 super.setupSheet() 을 직접 호출한다.
    @Override
    protected final void setupSheet() {
    }

    // 바텀 시트 생성
    @Override
    protected final View createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = (LinearLayout) inflater.inflate(R.layout.bottom_sheet, null);

        // The title is the record URL; for an item that is neither a HistoryItem nor a
        // BookmarkItem, getUrl returns null and null is passed to setText.
        TextView titleView = (TextView) mLayout.findViewById(R.id.tv_sheet_title);
        // 제목을 URL 로 적음.
        titleView.setText(getUrl());

        RecyclerView listView = (RecyclerView) mLayout.findViewById(R.id.rv_sheet);
        // The adapter keeps a reference to this sheet so each row's click listener can dismiss it.
        SheetAdapter adapter = new SheetAdapter(RecordActionSheet.this);
        listView.setAdapter(adapter);

        // 아이템 모음
        ArrayList<ItemPredicate> items = new ArrayList<ItemPredicate>();
        // 아이콘, 텍스트, 활성화 여부, 클릭했을 때
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_add_circle_outline_black), StringResources.getInstance().getString(R.string.sheet_item_new_tab), true, new NewTabAction(this)));
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_incognito_black), StringResources.getInstance().getString(R.string.sheet_item_incognito_tab), true, new IncognitoAction(this)));
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_copy_link_black), StringResources.getInstance().getString(R.string.sheet_item_link_address), true, new CopyLinkAction(this)));
        // Copy text is the only row that can start disabled. It is enabled only when getText finds
        // a non-empty title or description; for example, a bookmark with description "" gets a
        // dimmed row.
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_copy_link_text_black), StringResources.getInstance().getString(R.string.sheet_item_link_text), getText() != null, new CopyTextAction(this)));
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_share_black), StringResources.getInstance().getString(R.string.sheet_item_share), true, new ShareAction(this)));
        // The remove label depends on the record type: a HistoryItem gets the history wording and
        // anything else gets the bookmark wording.
        items.add(new SheetItem(context.getResources().getDrawable(R.drawable.ic_delete_black), StringResources.getInstance().getString(isHistory() ? R.string.sheet_item_remove_history : R.string.sheet_item_remove_bookmark), true, new RemoveAction(this)));

        // The list is assigned after setAdapter, so notifyDataSetChanged is what makes the adapter
        // bind the six rows.
        adapter.items = items;
        adapter.notifyDataSetChanged();

        // RecyclerView lays out no rows until a layout manager is set, so this vertical one is
        // required.
        LinearLayoutManager layoutManager = new LinearLayoutManager(listView.getContext());
        listView.setLayoutManager(layoutManager);
        return mLayout;
    }

    // URL 얻기
    final String getUrl() {
        // Reads url from a HistoryItem or BookmarkItem; any other item type gives null, and then
        // the tab and copy-link actions return false and ResolveCallback shares nothing.
        String url = null;
        if (item instanceof HistoryItem) url = ((HistoryItem) item).url;
        else if (item instanceof BookmarkItem) url = ((BookmarkItem) item).url;
        return url;
    }

    /**
     * History records supply their title and bookmarks their description. An empty string is
     * turned into null so that callers only need to test for null.
     */
    final String getText() {
        String text = null;
        if (item instanceof HistoryItem) text = ((HistoryItem) item).title;
        else if (item instanceof BookmarkItem) text = ((BookmarkItem) item).description;
        else return null;
        if (text == null || text.equals("")) return null;
        else return text;
    }

    /**
     * Anything that is not a HistoryItem, including a null item, gets the bookmark wording in
     * labels.
     */
    final boolean isHistory() {
        return item instanceof HistoryItem;
    }

    /*##############################################################*/

    // SheetItem 은 3파트로 이루어진 ItemPredicate 의 하위 클래스
    static final class SheetAdapter extends ItemAdapter {
        /**
         * The adapter holds the sheet only to hand it to each row's click listener.
         */
        final RecordActionSheet sheet;

        // 생성자
        SheetAdapter(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        protected final ItemBinder createItemBinder(ViewGroup parent, int viewType) {
            // The listener is attached once per created holder and reads binder.item at click
            // time, so it follows whichever row the holder is later bound to.
            ItemBinder item = new SheetItemHolder(parent);
            item.view.setOnClickListener(new SheetItemClickListener(sheet, item));
            return item;
        }
    }

    // 항목 클릭 리스너. 활성화된 항목의 동작이 성공하면 시트를 닫는다.
    static final class SheetItemClickListener implements View.OnClickListener {
        final RecordActionSheet sheet;
        final ItemBinder binder;

        SheetItemClickListener(RecordActionSheet sheet, ItemBinder binder) {
            this.sheet = sheet;
            this.binder = binder;
        }

        @Override
        public final void onClick(View view) {
            // 아이템, 활성화 여부, 동작 결과 확인
            SheetItem item = (SheetItem) binder.item;
            // Disabled or not-yet-bound rows stop before matches() is called; the sheet closes
            // only when matches() returns true, so copy link with a null URL leaves it open.
            if (item != null && item.enabled && item.matches()) sheet.dismiss();
        }
    }


    // 공유할 앱 선택 콜백
    static final class ResolveCallback implements ShareAppPopup.OnAppSelectedListener {
        /**
         * Receives the app picked in the share popup and sends the record's URL to it.
         */
        final RecordActionSheet sheet;

        ResolveCallback(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public final void onAppSelected(ResolveInfo resolveInfo) {
            // 넣은 URL 이 없을 때
            String url = sheet.getUrl();
            // Nothing is shared when the record has no URL.
            if (url == null) return;

            // A URL equal to the configured quick-link URL is not shared. Any other URL is passed
            // as both of the last two arguments for the chosen package and activity.
            AppSettings settings = AppSettings.getInstance();

            // 퀵링크 URL 이 아니면 선택한 앱으로 공유
            if (settings.getQuickLinkUrl().equals(url)) return;
            ShareLauncher.getInstance().launchTargetIfNeeded(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name, url, url);
        }
    }

    // 새 탭으로 열기
    static final class NewTabAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        NewTabAction(RecordActionSheet sheet) { this.sheet = sheet;}

        /**
         * If permission is granted, the URL goes to CoinManager with the private flag false; if
         * not, the permission settings screen is launched with the URL. Either way the result is
         * true and the sheet closes; only a null URL returns false.
         */
        @Override public final boolean matches(ItemPredicate item) {
            String url = sheet.getUrl();
            if(url!=null) {
                if (PermissionUtil.getInstance().isPermissionGranted(sheet.context)) {
                    CoinManager.getInstance().addUniqueCoin(url, false);
                }
                else {
                    PermissionSettingLauncher.getInstance().startNormalActivity(sheet.context, url, PermissionSettingActivity.PermissionMode.NONE);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    // 프라이빗 탭으로 열기
    static final class IncognitoAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        IncognitoAction(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public final boolean matches(ItemPredicate item) {
            // Follows the same flow as NewTabAction, but passes true to addUniqueCoin and uses the
            // incognito launch path when permission is missing.
            String url = sheet.getUrl();
            if(url != null) {
                if (PermissionUtil.getInstance().isPermissionGranted(sheet.context)) {
                    CoinManager.getInstance().addUniqueCoin(url, true);
                }
                else {
                    PermissionSettingLauncher.getInstance().startIncognitoActivity(sheet.context, url, PermissionSettingActivity.PermissionMode.NONE);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    // 클립보드로 복사
    static final class CopyLinkAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        CopyLinkAction(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public final boolean matches(ItemPredicate item) {
            String url = sheet.getUrl();
            // Copies the URL under the clip label "Copied Link" and confirms with a short toast; a
            // null URL copies nothing and keeps the sheet open.
            if (url != null) {
                ClipboardHelper.getInstance().copyText(sheet.context, "Copied Link", url);

                Toast toast = Toast.makeText(sheet.context, StringResources.getInstance().getString(R.string.toast_clipboard_address), Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
            return false;
        }
    }

    // 텍스트 클립보드로 복사
    static final class CopyTextAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        CopyTextAction(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public final boolean matches(ItemPredicate item) {
            // Copies the history title or bookmark description under the clip label "Copied Text"
            // and shows the title toast.
            String text = sheet.getText();
            // 텍스트가 없으면 false 를 리턴
            if (text != null) {
                ClipboardHelper.getInstance().copyText(sheet.context, "Copied Text", sheet.getText());

                Toast toast = Toast.makeText(sheet.context, StringResources.getInstance().getString(R.string.toast_clipboard_title), Toast.LENGTH_SHORT);
                toast.show();
                return true;
            }
            return false;
        }
    }

    // 공유하기 버튼
    static final class ShareAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        ShareAction(RecordActionSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public final boolean matches(ItemPredicate item) {
            // The popup title follows the record type, and the popup receives the URL, possibly
            // null, as the text to share. The actual share happens later in ResolveCallback, so
            // this returns true at once and the sheet closes.
            ShareAppPopup popup = new ShareAppPopup(sheet.context,
                    StringResources.getInstance().getString(sheet.isHistory() ? R.string.share_popup_on_sheet_history_title : R.string.share_popup_on_sheet_bookmark_title),
                    ShareAppPopup.ShareTarget.TEXT, sheet.getUrl(), false, new ResolveCallback(sheet));
            popup.show();

            return true;
        }
    }

    // 객체 삭제 버튼
    static final class RemoveAction implements ItemPredicate.Matcher {
        final RecordActionSheet sheet;

        //생성자
        RemoveAction(RecordActionSheet sheet) {
            this.sheet = sheet; }

        @Override
        public final boolean matches(ItemPredicate item) {
            // Removal itself is left to the caller's listener; with no listener set, this row only
            // closes the sheet.
            if (sheet.listener != null) { sheet.listener.onAction();}
            return true;
        }
    }
}
