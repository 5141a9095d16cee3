/*
 * Share drop target bound to the share app chosen in AppSettings, whose icon it shows. A click
 * sends the centre coin's last URL to that app through ShareLauncher. In COINS mode it adds a
 * newline-joined list of every coin's last URL; in CENTER mode it passes the centre URL twice.
 * Afterwards, COINS mode returns FrontierCoinView to the saved position, and CENTER mode hides
 * CoinScroller and sets its frontierMode.
 */
package com.lanlazo.kohlrabi.coin;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.lanlazo.kohlrabi.main.MainApplication;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.ShareLauncher;

public final class ShareTab extends FloatingTab {

    /**
     * Null when no share app is set; TabController then never makes this tab visible, and clicks
     * share nothing.
     */
    ResolveInfo target = null;

    public ShareTab() {
        super(ServiceViewManager.getInstance());

        refreshTarget();
        this.setVisibility(View.INVISIBLE);
    }

    public final void refreshTarget() {
        target = null;
        // When there is no target, the icon view is left as it was.
        target = AppSettings.getInstance().getRightAppInfo();

        if (target != null) {
            Drawable icon = target.loadIcon(MainApplication.getInstance().getPackageManager());
            if (this.icon != null) {
                // The target's icon is handed to Glide as the placeholder of a load of an empty
                // string.
                Glide.with(getContext()).load("").placeholder(icon).into(this.icon);
            }
        }
    }

    @Override
    public final void onTabClick() {
        if (OverlayState.getInstance().mode == OverlayState.Mode.COINS) {
            if (target != null) {
                String selectedApp = target.activityInfo.packageName;
                String detailedSelectedApp = target.activityInfo.name;

                WebCoinView coinView = CoinScroller.getInstance().getCenterCoin();
                String cenUrl = coinView.getWebPageRoot().webView.getLastURL();

                // The quick-link page is never shared.
                if (cenUrl != null && !AppSettings.getInstance().getQuickLinkUrl().equals(cenUrl)) {
                    int coinCount = CoinScroller.getInstance().getCoinCount();
                    String originalUrl = "";

                    // For coins whose last URLs are a and b this builds "a\nb\n", with a trailing
                    // newline; coins with a null last URL are skipped.
                    for (int i = 0; coinCount > i; i++) {
                        WebCoinView coin = CoinScroller.getInstance().getCoinAt(i);
                        if (coin != null) {
                            String lastUrl = coin.getLastUrl();
                            if (lastUrl != null) {
                                originalUrl += lastUrl + "\n";
                            }
                        }
                    }

                    ShareLauncher.getInstance().launchTargetIfNeeded(selectedApp, detailedSelectedApp, cenUrl, originalUrl);
                }
            }

            // The return animation runs even when no share took place.
            int px = OverlayState.getInstance().lastX;
            int py = OverlayState.getInstance().lastY;
            FrontierCoinView.getInstance().animateTo(px, py);



        } else if (OverlayState.getInstance().mode == OverlayState.Mode.CENTER) {
            if (target != null) {
                String selectedApp = target.activityInfo.packageName;
                String detailedSelectedApp = target.activityInfo.name;

                WebCoinView coinView = CoinScroller.getInstance().getCenterCoin();
                String cenUrl = coinView.getWebPageRoot().webView.getLastURL();

                if (cenUrl != null && !AppSettings.getInstance().getQuickLinkUrl().equals(cenUrl)) {
                    ShareLauncher.getInstance().launchTargetIfNeeded(selectedApp, detailedSelectedApp, cenUrl, cenUrl);
                }
            }

            CoinScroller.getInstance().hide();
            CoinScroller.getInstance().frontierMode = true;
        }
    }
}
