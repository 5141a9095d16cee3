/*
 * Follows the chain of hand-offs from MainActivity and prints each step. After building
 * MainActivity, start runs up to five rounds. In each round it takes the next started activity and
 * service from the application's shadow. A ServiceViewManager start ends the run: the service is
 * created, then the overlay is printed. An intent with no component, or no intent at all, also
 * ends the run. Otherwise the named activity is built and printed, and the loop either grants
 * through it (permission screen with allow), goes round again if the activity is finishing, or
 * stops. Toasts are printed and reset, so each appears only once.
 */
package com.lanlazo.kohlrabi.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.coin.WebCoinView;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.webpage.WebPageRoot;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start of the browser, with Robolectric as its Android host (not a test: surefire runs it
 * only when named). It does the host's part: Robolectric builds the real MainApplication, this
 * starts MainActivity as the launcher icon does, or with -Durl=... as a VIEW intent from another
 * app does, follows each activity or service it hands on to, and prints what each screen shows.
 * The first run stops at the permission screen; with -Dallow=true the user taps Allow there and
 * grants what is asked, and the start goes on to the records screen (no URL) or the floating coin
 * with its page (a URL).
 *
 *   mvn test -Dtest=Start [-Durl=https://example.org/] [-Dallow=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The empty default means a launcher start. Boolean.getBoolean is true only when the
        // system property "allow" is "true".
        String url = System.getProperty("url", "");
        boolean allow = Boolean.getBoolean("allow");
        MainApplication app = MainApplication.getInstance();
        System.out.println("== " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Gives the intent a component, so describe prints MainActivity rather than the action.
        intent.setClass(app, MainActivity.class);
        System.out.println("-> " + describe(intent));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A Duration.ZERO idle runs only the tasks already due, not those posted with a delay.
        idle(Duration.ZERO);
        printToast();

        // Five rounds cover the longest expected chain: MainActivity to the permission screen to
        // the records screen or the service uses three. The bound also stops screens that keep
        // finishing and starting others from looping forever.
        for (int step = 0; step < 5; step++) {
            // Each getNext call removes the intent from the shadow's queue, so every start is
            // handled once.
            Intent next = shadowOf(app).getNextStartedActivity();
            Intent service = shadowOf(app).getNextStartedService();
            // The service is checked before the activity: a service start ends the run even if an
            // activity was started in the same round, and that activity is not followed.
            if (service != null && ServiceViewManager.class.getName().equals(service.getComponent().getClassName())) {
                System.out.println("-> service " + describe(service));
                // Android creates a started service itself; under Robolectric the host does it.
                Robolectric.buildService(ServiceViewManager.class, service).create();
                // Two seconds of looper time let the service's delayed work run before the overlay
                // is printed.
                idle(Duration.ofSeconds(2));
                printOverlay();
                printToast();
                return;
            }
            // No component means an implicit intent, meant for another app; it is printed and not
            // followed. Null means nothing was started.
            if (next == null || next.getComponent() == null) {
                if (next != null)
                    System.out.println("-> " + describe(next) + " (outside this app)");
                return;
            }
            System.out.println("-> " + describe(next));
            // The component's class name is loaded in this JVM, so only activities of this app can
            // be followed.
            Class<? extends Activity> type = activityClass(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
            idle(Duration.ZERO);
            printScreen(activity);
            // Only the permission screen with -Dallow=true is acted on. Any other screen still
            // open is where the user would stay, so the run ends there. A screen that is finishing
            // has handed on, so the loop goes round again.
            if (activity instanceof PermissionSettingActivity && allow) {
                grantAsTheUser((PermissionSettingActivity) activity);
            } else if (!activity.isFinishing()) {
                return;
            }
        }
    }

    /** Taps Allow, allows drawing over other apps in the system screen, and grants the runtime permissions asked for. */
    private static void grantAsTheUser(PermissionSettingActivity activity) {
        System.out.println("   (user: taps Allow and grants what is asked)");
        View allowButton = activity.findViewById(com.lanlazo.android.flipbrowser.R.id.btn_permission_allow);
        // Guards against a layout without the Allow button.
        if (allowButton != null)
            allowButton.performClick();
        // This is the overlay settings intent, if Allow started one. The overlay setting is turned
        // on before the result is delivered, so the screen sees it as allowed.
        Intent overlaySettings = shadowOf(activity).getNextStartedActivity();
        ShadowSettings.setCanDrawOverlays(true);
        if (overlaySettings != null)
            shadowOf(activity).receiveResult(overlaySettings, Activity.RESULT_OK, null);
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            // Grants the permissions in the application's shadow as well as in the results, so
            // later checks of the permissions themselves also pass.
            shadowOf(MainApplication.getInstance()).grantPermissions(asked);
            int[] results = new int[asked.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // The request code comes from the recorded request rather than from a constant, so any
            // code the screen used is answered.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        }
        idle(Duration.ZERO);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Prints the short class name when the intent is explicit, otherwise the action ("null" if
     * there is none), then the data and each extra as key=value, in that order.
     */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(intent.getComponent() != null
                ? intent.getComponent().getShortClassName() : String.valueOf(intent.getAction()));
        if (intent.getData() != null)
            s.append(" ").append(intent.getData());
        if (intent.getExtras() != null)
            for (String key : intent.getExtras().keySet())
                s.append(" ").append(key).append("=").append(intent.getExtras().get(key));
        return s.toString();
    }

    private static void printToast() {
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again at the next screen.
            ShadowToast.reset();
        }
    }

    private static void printScreen(Activity activity) {
        System.out.println("== screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printViews(activity.getWindow().getDecorView(), "   ");
        printToast();
    }

    /** Visible text, buttons, fields and tabs, in layout order. */
    private static void printViews(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // All tabs are printed on one line, with the selected one marked: " [*A] [B]" when the
        // first of two is selected. The method returns so the tab views inside are not printed a
        // second time.
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            StringBuilder s = new StringBuilder(indent + "tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++)
                s.append(i == tabs.getSelectedTabPosition() ? " [*" : " [").append(tabs.getTabAt(i).getText()).append("]");
            System.out.println(s);
            return;
        }
        // EditText and Button are both TextViews, so they must be tested before the plain TextView
        // branch. A plain TextView with empty text is not printed.
        if (view instanceof EditText) {
            System.out.println(indent + "field: " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Children keep the same indent, so the output is a flat list in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
    }

    /** The overlay windows, then the coins and the page of the centre coin. */
    private static void printOverlay() {
        // The shadow of the service's window manager lists every view added through it, activity
        // windows included.
        WindowManager windowManager = (WindowManager) ServiceViewManager.getInstance().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        System.out.println("== overlay windows over other apps:");
        for (View window : windows.getViews()) {
            WindowManager.LayoutParams lp = ServiceViewManager.getLayoutParams(window);
            // Activity windows (the screens passed on the way) are not part of the overlay.
            if (lp == null || lp.type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)
                continue;
            System.out.println("   " + window.getClass().getSimpleName()
                    + (window.getVisibility() == View.VISIBLE ? " visible" : " hidden")
                    + " at " + lp.x + "," + lp.y + " size " + size(lp.width) + "x" + size(lp.height));
        }
        // Coins are listed by index, with the centre one marked. A coin whose page or web view
        // does not exist yet is printed as such rather than dereferenced.
        CoinScroller scroller = CoinScroller.getInstance();
        System.out.println("== coins: " + scroller.getCoinCount());
        for (int i = 0; i < scroller.getCoinCount(); i++) {
            WebCoinView coin = scroller.getCoinAt(i);
            WebPageRoot page = coin.getWebPageRoot();
            System.out.println("   coin " + i + (i == scroller.getCenterIndex() ? " (centre)" : "")
                    + (page == null || page.webView == null ? ": no page yet" : ": page " + page.webView.getUrl()));
        }
    }

    private static String size(int px) {
        // MATCH_PARENT is printed as "screen" and WRAP_CONTENT as "content"; any other value is
        // printed as pixels.
        return px == ViewGroup.LayoutParams.MATCH_PARENT ? "screen" : px == ViewGroup.LayoutParams.WRAP_CONTENT ? "content" : String.valueOf(px);
    }
}
