/*
 * Runs the records screen: a two-tab pager of bookmarks and history with a search bar, a drawer
 * menu, an options menu for refresh, search and clearing, a button that adds a coin, and a
 * default-browser prompt. It also drives Drive sign-in through the shared DriveSyncManager.
 * onResume builds or reconnects the GoogleApiClient, onConnected sets googleLoginPermission and
 * restores from Drive, onConnectionFailed starts a resolution answered in onActivityResult, and
 * onDestroy drops an unconnected client this activity built. finishOnStop is armed in onStart
 * unless a resolution is pending and cleared in onResume, so onStop finishes the activity only if
 * it stops before resuming.
 */
package com.lanlazo.kohlrabi.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.kohlrabi.coin.CoinManager;
import com.lanlazo.kohlrabi.coin.CoinScroller;
import com.lanlazo.kohlrabi.main.PermissionSettingActivity;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkFragment;
import com.lanlazo.kohlrabi.record.bookmark.BookmarkManager;
import com.lanlazo.kohlrabi.record.db.RecordDatabase;
import com.lanlazo.kohlrabi.record.history.HistoryFragment;
import com.lanlazo.kohlrabi.record.history.HistoryManager;
import com.lanlazo.kohlrabi.setting.SettingActivity;
import com.lanlazo.kohlrabi.util.AnalyticsTracker;
import com.lanlazo.kohlrabi.util.AppSettings;
import com.lanlazo.kohlrabi.util.BrowserHelper;
import com.lanlazo.kohlrabi.util.DialogHelper;
import com.lanlazo.kohlrabi.util.DriveSyncManager;
import com.lanlazo.kohlrabi.util.PermissionSettingLauncher;
import com.lanlazo.kohlrabi.util.PermissionUtil;
import com.lanlazo.kohlrabi.util.ServiceViewManager;
import com.lanlazo.kohlrabi.util.StringResources;
import com.lanlazo.kohlrabi.util.TimeUtil;
import com.lanlazo.kohlrabi.webpage.share.ShareAppPopup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

/**
 * Implements the drawer listener and both GoogleApiClient callbacks, so connectGoogleApi can
 * register this activity directly with the client builder.
 */
public class RecordActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Default-browser prompt row; onResume hides it when BrowserHelper reports this app as default
     * and shows it otherwise.
     */
    private LinearLayout settingLayout = null;
    /**
     * Kept so the options menu can ask the adapter which fragment is on the current page.
     */
    private ViewPager pager = null;


    private DrawerLayout drawer = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; a matching broadcast moves the task to
     * the back.
     */
    private BroadcastReceiver receiver = null;
    /**
     * True only between onStart and the following onResume; onStop finishes the activity if it is
     * still true.
     */
    private boolean finishOnStop = false;
    /**
     * Set once a sign-in resolution has been launched and cleared in onResume, so the onStart that
     * follows the return from the resolution screen does not arm finishOnStop.
     */
    private boolean googleResultPending = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_record);

    //Navigation drawer
      drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

    //Pager adapter
      pager = (ViewPager)findViewById(R.id.pager);
      // The adapter builds its two fragments once, and getItem hands back those same instances:
      // position 0 is bookmarks and 1 is history.
      TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
      pager.setAdapter(pagerAdapter);

    //Tab & Pager
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      final ViewPager viewPager = pager;

      TabLayout tabLayout = (TabLayout) findViewById(R.id.record_tablayout);
      tabLayout.setupWithViewPager(viewPager);
      final TabLayout.TabLayoutOnPageChangeListener tabLayoutPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
      viewPager.addOnPageChangeListener(tabLayoutPageChangeListener);

    //Add button
      FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.btn_siteadd);

      addButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
              AnalyticsTracker.getInstance().sendEvent("Button", "menu_act_btn", "new_browser_btn");

              // Only the first press ever passes the home URL: the flag is then stored as true, so
              // every later press passes an empty string.
              String url = "";
              if (!AppSettings.getInstance().getBoolean("openflipurl", false)) {
                  url = AppSettings.getInstance().getHomeUrl();
                  AppSettings.getInstance().putBoolean("openflipurl", true);
              }

              // With the permission granted, a coin is added at once; otherwise the permission
              // screen is launched and carries the same URL.
              if (PermissionUtil.getInstance().hasPermission(RecordActivity.this)) {
                  CoinManager.getInstance().addUniqueCoin(url, false);
              } else {
                  PermissionSettingLauncher.getInstance().startNormalActivity(RecordActivity.this, url, PermissionSettingActivity.PermissionMode.NONE);
              }
          }
      });

      //Search Frame
      searchFrame = (LinearLayout)findViewById(R.id.frame_search);
      searchInput = (EditText)findViewById(R.id.et_search);
      Button deleteButton = (Button)findViewById(R.id.btn_delete);
      Button closeButton = (Button)findViewById(R.id.btn_search_cancel);

      // The keyboard shows a Done key, and the listener below reacts only to that action.
      searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
      searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              // 6 is the value of EditorInfo.IME_ACTION_DONE, the action set above; any other
              // action is ignored.
              if (actionId == 6) {
                  // tabPosition 0 searches bookmarks; any other value searches history.
                  if (tabPosition == 0) {
			          BookmarkManager.getInstance().search(v.getText().toString());
                  } else {
			          HistoryManager.getInstance().search(v.getText().toString());
                  }
              }
              // Returning false leaves the action unconsumed, so the editor's default Done
              // handling still runs.
              return false;
          }
      });

      deleteButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Clears only the query text; the filtered list stays as it is until the frame is
              // closed.
              searchInput.setText("");
          }
      });
      closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              // Clearing first and then hiding means the frame reopens empty, and hiding reloads
              // both full lists.
              searchInput.setText("");
              setSearchVisible(false);
          }
      });

      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tabItem) {
              // Keeps tabPosition in step with the visible tab, so both the Done search and the
              // hint target that list.
              tabPosition = tabItem.getPosition();
              searchInput.setHint(tabPosition == 0 ?
			          StringResources.getInstance().getString(R.string.bookmark_search_hint) :
			          StringResources.getInstance().getString(R.string.history_search_hint));
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {

          }

          @Override
          public void onTabReselected(TabLayout.Tab tab) {

          }
      });
      
      //Setting Button
      settingLayout = (LinearLayout)findViewById(R.id.setting_layout_button);
      settingLayout.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
              // A null package means no default browser was found. The quick link then opens, and
              // finished is set so that the next onResume can relaunch the browser that has become
              // default.
              String defaultBrowser = BrowserHelper.getInstance().getDefaultBrowserPackage(v.getContext());

              if(defaultBrowser == null){
                  AnalyticsTracker.getInstance().sendEvent("Button", "menu_act_btn", "default_browser_set_btn");

                  BrowserHelper.getInstance().openQuickLink(RecordActivity.this);
                  BrowserHelper.getInstance().finished = true;
              } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                  startActivity(intent);
              } else {
                  BrowserHelper.getInstance().launchTask(v.getContext(), defaultBrowser);
              }
          }
      });

    //Navi view
      NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
      navigationView.setNavigationItemSelectedListener(this);

      //Set actionbar
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
          Window window = getWindow();
          // setStatusBarColor exists only from API 21, and the colour is drawn only while this
          // flag is set.
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          window.setStatusBarColor(Color.parseColor("#393939"));
      }

      android.support.v7.app.ActionBar actionBar = getSupportActionBar();

      if (actionBar != null) {
          // The up button shows a menu icon, and its android.R.id.home click opens the drawer in
          // onOptionsItemSelected.
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black);
          actionBar.show();

          String title = StringResources.getInstance().getString(R.string.record_title);
          actionBar.setTitle(Html.fromHtml("<font color='#212121'>" + title + "</font>"));
      }

      IntentFilter filter = new IntentFilter();
      // The receiver listens only for the action name supplied by AppSettings.
      filter.addAction(AppSettings.getInstance().getSendBroadcastAction());

      receiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              // Sends the whole task to the background without finishing; with false, this works
              // only when this activity is the root of its task.
              RecordActivity.this.moveTaskToBack(false);
          }
      };

      // Paired with the unregisterReceiver call in onDestroy.
      registerReceiver(receiver, filter);
      RecordDatabase db = RecordDatabase.getInstance();
      SQLiteDatabase wdb = db.getWritableDatabase();
      // Drop sites older than seven days
      final String DELETE_WHERE2 = "? - TIME >= 604800";
      // The cutoff counts from the start of today, not from now. With today starting at 1,000,000
      // seconds, rows with TIME of 395,200 or less are deleted. This runs on every creation.
      wdb.delete("SITE", DELETE_WHERE2, new String[]{String.valueOf(TimeUtil.getInstance().getTodayStartSeconds())});
    }

      @Override
      protected void onActivityResult(int reqCode, int resCode, Intent data) {
          super.onActivityResult(reqCode, resCode, data);

          // Any request code other than 1 is ignored.
          switch (reqCode) {
              // Request code 1 matches the startIntentSenderForResult call in the
              // connection-failure handler. After RESULT_OK, driveClient.connect() is called again.
              case 1:
                  // On any other result the client stays unconnected, and googleLoginPermission
                  // stays false.
                  if (resCode == RESULT_OK) {
                      DriveSyncManager.getInstance().driveClient.connect();
                  }
                  break;
          }
      }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

      super.onConfigurationChanged(newConfig);
    }


    private LinearLayout searchFrame;
    EditText searchInput;

    /**
     * Hiding shows every entry of both managers again, leaving the search; showing does not.
     */
    public void setSearchVisible(boolean visible) {
        if (visible) {
            searchFrame.setVisibility(View.VISIBLE);
        } else {
            searchFrame.setVisibility(View.GONE);
            BookmarkManager.getInstance().loadAll();
            HistoryManager.getInstance().loadAll();
        }
    }

    /**
     * Builds the plain-text device summary used as the feedback mail body. It returns null when
     * the package lookup fails, and the feedback handler then sends nothing.
     */
    private String buildSystemInfo() {
      String version = null;

        try {
          // Any exception from the lookup, including NameNotFoundException, leads to the null
          // return.
          PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
            return null;
        }

        String systemInfo = "--System Info--\n";
        systemInfo += "Version: " + version + "\n";
        systemInfo += "Manufacturer: " + Build.MANUFACTURER + "\n";
        systemInfo += "Model: " + Build.MODEL + "\n";
        systemInfo += "Package Ver: " + Build.VERSION.RELEASE + "\n";
        systemInfo += "SDK Ver: " + Build.VERSION.SDK_INT + "\n";

        return systemInfo;
    }

    /**
     * Asks before wiping one store: true means bookmarks, false means history. On confirm the
     * database is cleared first and the matching manager reloads, so the list shows the empty
     * result. Cancel does nothing.
     */
    private void showClearDialog(final boolean bookmark) {
        String description = bookmark ? StringResources.getInstance().getString(R.string.record_clear_popup_description_bookmark) :
                StringResources.getInstance().getString(R.string.record_clear_popup_description_history);

        AlertDialog dialog = DialogHelper.getInstance().createDialog(this,
                StringResources.getInstance().getString(R.string.record_clear_popup_title), description);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, StringResources.getInstance().getString(R.string.record_clear_popup_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (bookmark) {
                    RecordDatabase.getInstance().clearBookmarks();
                    BookmarkManager.getInstance().loadAll();
                } else {
                    RecordDatabase.getInstance().clearHistory();
                    HistoryManager.getInstance().loadAll();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, StringResources.getInstance().getString(R.string.record_clear_popup_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();
    }

    /**
     * Builds a client with the Drive and Plus APIs and their scopes and registers this activity
     * for its callbacks, but does not connect it; callers call connect() afterwards. Each call
     * replaces whatever client DriveSyncManager held.
     */
    public void connectGoogleApi() {
        DriveSyncManager.getInstance().driveClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Drive.API)
                .addApi(Plus.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
        // Stored so onDestroy can tell whether the shared client was built by this activity.
        DriveSyncManager.getInstance().context = this;
    }

    /**
     * Called by the bookmark list's login row just before it connects the client.
     */
    public void onGoogleLoginClick() {
        AnalyticsTracker.getInstance().sendEvent("Button", "menu_act_btn", "google_login_btn");
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        // The fragment manager may hold no BookmarkFragment at all, and then the row update below
        // is skipped.
        BookmarkFragment bookmarkFragment = null;
        // Null entries in the list fail instanceof and are skipped; the first match wins.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BookmarkFragment) {
                bookmarkFragment = (BookmarkFragment) f;
                break;
            }
        }
        if (bookmarkFragment != null) {
            // Only while the flag is still false, which is the first connection after a login, is
            // row 0 announced as removed. This only notifies the adapter; its data is not changed
            // here.
            if (!AppSettings.getInstance().getBoolean("googleLoginPermission", false)) {
                bookmarkFragment.recyclerView.getAdapter().notifyItemRemoved(0);
            }
        }

        // Set after the check, so a reconnect later on does not announce a second removal;
        // onResume reads this flag to decide whether to reconnect.
        AppSettings.getInstance().putBoolean("googleLoginPermission", true);

        // A restore from Drive starts on every successful connection.
        DriveSyncManager.getInstance().restoreFromDrive();
    }

    /**
     * Nothing is done on suspension; GoogleApiClient tries to restore the connection by itself.
     */
    @Override
    public final void onConnectionSuspended(int cause) {
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                if (result.hasResolution()) {
                    // Request code 1 sends the resolution's result to onActivityResult.
                    startIntentSenderForResult(result.getResolution().getIntentSender(), 1, null, 0, 0, 0);
                }
                googleResultPending = true;
            } catch (IntentSender.SendIntentException ex) {
                // If the resolution cannot be sent, connect is tried directly, which can lead back
                // to this method on another failure.
                DriveSyncManager.getInstance().driveClient.connect();
            }

        } else {
            // Show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog((Activity) this, result.getErrorCode(), 0, (DialogInterface.OnCancelListener)null).show();
            // syncing is cleared only in this branch; the resolution branches leave it as it was.
            DriveSyncManager.getInstance().syncing = false;
        }

        // The flag is cleared on every failure. onResume then no longer calls driveClient.connect();
        // only a RESULT_OK for request 1 calls it.
        AppSettings.getInstance().putBoolean("googleLoginPermission", false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When returning from a sign-in resolution, finishOnStop stays false, so the screen
        // survives the round trip.
        if (!googleResultPending) {
            finishOnStop = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

      //Set default setting button
        if(settingLayout != null) {
            if (BrowserHelper.getInstance().isFlipBrowserDefault(this)) {
                settingLayout.setVisibility(View.GONE);
            } else {
                settingLayout.setVisibility(View.VISIBLE);

                String defaultBrowser = BrowserHelper.getInstance().getDefaultBrowserPackage(this);

                // Relaunches the default browser only right after the quick-link path set
                // finished, only if a default exists by then and this app is not it, and only on
                // API 23 or lower.
                if (BrowserHelper.getInstance().finished && defaultBrowser != null && Build.VERSION.SDK_INT <= 23) {
                    BrowserHelper.getInstance().launchTask(this, defaultBrowser);
                }
            }

            // Cleared on every resume whether it was used or not, so one quick-link visit causes
            // at most one relaunch.
            BrowserHelper.getInstance().finished = false;
        }

        // Clearing both flags here means a stop after a normal resume never finishes the activity
        // through onStop.
        finishOnStop = false;
        googleResultPending = false;

        // When not connected, a missing client is created, and connect() is called only if an earlier
        // connection set googleLoginPermission. When connected, a restore from Drive starts
        // directly.
        if (!DriveSyncManager.getInstance().isClientConnected()) {
            if (DriveSyncManager.getInstance().driveClient == null) {
                connectGoogleApi();
            }
            if (AppSettings.getInstance().getBoolean("googleLoginPermission", false)) {
                DriveSyncManager.getInstance().driveClient.connect();
            }
        } else {
            DriveSyncManager.getInstance().restoreFromDrive();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True only when the activity stops after onStart without having resumed in between.
        if (finishOnStop) {
            finish();
        }
    }

  @Override
  protected void onDestroy() {
    super.onDestroy();

      if (receiver != null) {
          // The null check and the reset below keep a second unregister from running on a receiver
          // that is already gone.
          unregisterReceiver(receiver);
      }
      receiver = null;

      // The client and context that connectGoogleApi stored hold this activity, so an unconnected
      // client is let go (a connect under way is cancelled); the next records screen makes its
      // own in onResume. A connected one stays: the Drive syncs under way and later ones use it.
      if (DriveSyncManager.getInstance().context == this && !DriveSyncManager.getInstance().isClientConnected()) {
          DriveSyncManager.getInstance().driveClient.disconnect();
          DriveSyncManager.getInstance().driveClient = null;
          DriveSyncManager.getInstance().context = null;
      }

        // finish() is skipped only when onStop has already called it.
        if (!finishOnStop) {
            finish();
        }
  }

  @Override
  public void onBackPressed() {
      // Back closes an open drawer first and leaves the screen only when the drawer is closed.
      if (drawer != null) {
          if (drawer.isDrawerOpen(Gravity.START)) {
              drawer.closeDrawers();
              return;
          }
      }
      super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Puts the whole record menu inside one always-visible overflow submenu with the more icon.
      // Its id -1 matches no branch in onOptionsItemSelected, so selecting it does nothing there.
      SubMenu subMenu = menu.addSubMenu(Menu.NONE, -1, Menu.NONE, null);
      subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      subMenu.setIcon(R.drawable.ic_more_black);
      getMenuInflater().inflate(R.menu.menu_record, subMenu);

      return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();

     // A Drive restore is always requested; when the client is not connected, both managers also
     // reload.
     if (id == R.id.action_refresh) {
          DriveSyncManager.getInstance().restoreFromDrive();
          if (!DriveSyncManager.getInstance().isClientConnected()) {
              BookmarkManager.getInstance().reload();
              HistoryManager.getInstance().reload();
          }
      } else if (id == R.id.action_search) {
         setSearchVisible(true);
      } else if (id == R.id.action_close) {
          if (pager != null) {
              // getItem returns the adapter's own instances, so the type of the current page
              // decides which store is offered for clearing.
              Fragment f = ((TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
              if (f instanceof BookmarkFragment) {
                  showClearDialog(true);
              } else if (f instanceof HistoryFragment) {
                  showClearDialog(false);
              }
          }
      } else if (item.getItemId() == android.R.id.home) {
          if (drawer != null) {
              // Throws IllegalArgumentException if the layout has no drawer view at LEFT gravity.
              drawer.openDrawer(Gravity.LEFT);
          }
      }

      // Returns true for every item, including ones not matched above, so none of them reach the
      // superclass.
      return true;
  }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setting:
                if (drawer != null) {
                    drawer.closeDrawers();
                }
                Intent intent = new Intent(this, SettingActivity.class);
                // NEW_TASK together with SINGLE_TOP reuses a settings screen that is already on
                // top instead of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
            case R.id.feedback:
                if (drawer != null) {
                    drawer.closeDrawers();
                }
		        String title = StringResources.getInstance().getString(R.string.share_popup_on_feedback_title);
		        // Lets the user pick a mail app. That app's exact activity then receives a SENDTO
		        // intent whose body is the system info.
		        new ShareAppPopup(this, title, ShareAppPopup.ShareTarget.MAIL, null, false, new ShareAppPopup.OnAppSelectedListener() {
                    @Override
                    public void onAppSelected(ResolveInfo resolve) {
                        String systemInfo = buildSystemInfo();
                        if (systemInfo != null) {
                            // A mailto SENDTO intent limits handling to email apps, and
                            // setClassName below pins it to the one the user chose.
                            Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                            it.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                            it.putExtra(Intent.EXTRA_TEXT, systemInfo);
                            it.putExtra(Intent.EXTRA_SUBJECT, "[App Feedback]");
                            it.setClassName(resolve.activityInfo.packageName, resolve.activityInfo.name);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(it);
                            // The coin scroller is dismissed only when a ServiceViewManager
                            // instance exists.
                            if (ServiceViewManager.getInstance() != null) {
                                CoinScroller.getInstance().dismiss();
                            }
                        }
                    }
                }).show();
                break;
            case R.id.rate_us:
                final String appName = getPackageName();
                try {
                    // Tries the store app's market URI first, and falls back to the web page if no
                    // activity handles it.
                    Intent intentPlaystore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                    startActivity(intentPlaystore);
                } catch (ActivityNotFoundException anfe) {
                    Intent intentPlaystore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                    startActivity(intentPlaystore);
                }
                break;
        }

      // Feedback and rate-us return false, so the drawer does not mark them as selected; only the
      // setting case returns true.
      return false;
    }

    /**
     * 0 means the bookmark tab and 1 the history tab. Only the tab listener changes it, so it
     * stays 0 until a tab is selected.
     */
    int tabPosition = 0;

    /**
     * Serves two fixed fragments, bookmarks at position 0 and history at 1, with their localized
     * tab titles.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        private BookmarkFragment bookmarkTab = null;
        private HistoryFragment historyTab = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // Both fragments are created up front, so getItem never builds a new one.
            bookmarkTab = new BookmarkFragment();
            historyTab = new HistoryFragment();
        }

        @Override
        public final int getCount() {
            return 2;
        }
        @Override
        public final Fragment getItem(int position) {
            return position == 0 ? bookmarkTab : historyTab;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE treats every page as gone whenever the adapter is notified of a
            // change, so the pager rebuilds both pages.
            return POSITION_NONE;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return position == 0 ? StringResources.getInstance().getString(R.string.record_tab_bookmark) : StringResources.getInstance().getString(R.string.record_tab_history);
        }
    }

}
