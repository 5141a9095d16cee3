/*
 * A screen that takes a transfer key, either typed by the user or passed as the "key" intent
 * extra, and asks the SDK transfer manager to receive with it. While a receive is pending it shows
 * a progress bar and disables the download button. The receiving flag blocks a second request
 * until the first ends. Two chained listeners react to the task: once the transfer starts, the
 * screen hands over to ActivityActivity and finishes. If the task instead finishes with a result
 * code, that code is shown as an error and the form is unlocked for another try.
 */
package com.lanlazo.sdk.transfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.manager.SdkTransferManager;
import com.lanlazo.sdk.transfer.manager.TransferSdk;
import com.lanlazo.sdk.transfer.task2.TaskLoop;
import com.lanlazo.sdk.transfer.task2.TransferTask;

public class ReceiveActivity extends InfoActivity
{
    /**
     * Passed to the transfer manager on each receive. It records the task when it starts and
     * handles the outcome when it finishes.
     */
    private TaskLoop.TaskListener             transferListener;
    /**
     * Set by startReceive and cleared only in the result branch of onFinished. While it is set,
     * clicks and new intents start nothing.
     */
    private boolean                      receiving;
    private View               errorLayout;
    private View downloadButton;
    private TextView errorText;
    private EditText editKey;
    private TextView          helpText;
    private ProgressBar          progressWait;
    private TransferTask.ProgressListener     connectionListener;
    /**
     * Holds the running task so onDestroy can cancel it. It is cleared once the task finishes or
     * the transfer starts, which makes releaseTask do nothing afterwards.
     */
    private TaskLoop            receiveTask;
    
    public ReceiveActivity() {
        this.receiving = false;
        // Attached to the task in onStarted and called when the transfer itself begins. The
        // receive is then handed off rather than cancelled.
        this.connectionListener = new TransferTask.ProgressListener() {
            @Override
            public final void onStarted(final TransferTask transferTask) {
                // Both listeners are detached before this screen goes away.
                transferTask.removeProgressListener(ReceiveActivity.this.connectionListener);
                transferTask.removeListener(ReceiveActivity.this.transferListener);
                final Intent intent = new Intent(ReceiveActivity.this.getApplicationContext(), ActivityActivity.class);
                // Cleared before finish(), so that onDestroy's releaseTask finds no task and does
                // not cancel the transfer that has just started.
                ReceiveActivity.this.receiveTask = null;
                ReceiveActivity.this.startActivity(intent);
                ReceiveActivity.this.finish();
            }
        };
        this.transferListener = new TaskLoop.TaskListener() {
            @Override
            public final void onFinished(final TaskLoop taskLoop) {
                super.onFinished(taskLoop);
                ReceiveActivity.this.receiveTask = null;
                // With a result, the key form is reset and the code is turned into a message.
                // Without one, the screen moves on to ActivityActivity, as the start handoff does.
                if (taskLoop.hasResult()) {
                    ReceiveActivity.this.progressWait.setVisibility(View.INVISIBLE);
                    ReceiveActivity.this.releaseTask();
                    // Re-enables download only if the field still holds non-blank text, the same
                    // rule afterTextChanged uses.
                    ReceiveActivity.this.downloadButton.setEnabled(!ReceiveActivity.this.editKey.getText().toString().trim().isEmpty());
                    ReceiveActivity.this.receiving = false;
                    String message = null;
                    // Known codes each map to their own string. Any other code, for example 600,
                    // is placed into the generic "error with code" format.
                    switch (taskLoop.resultCode) {
                        case 532:
                            message = ReceiveActivity.this.getString(R.string.sdk_message_invalid_key);
                            break;

                        case 533:
                            message = ReceiveActivity.this.getString(R.string.sdk_invalid_download_path);
                            break;

                        case 534:
                            message = ReceiveActivity.this.getString(R.string.sdk_storage_full);
                            break;

                        case 524:
                            message = ReceiveActivity.this.getString(R.string.sdk_transfer_error_bypeer);
                            break;

                        default:
                            message = String.format(ReceiveActivity.this.getString(R.string.sdk_transfer_error_with_code), taskLoop.resultCode);
                            break;
                    }
                    ReceiveActivity.this.errorText.setText(message);
                    ReceiveActivity.this.errorLayout.setVisibility(View.VISIBLE);
                    // The error replaces the help text. afterTextChanged swaps them back on the
                    // next edit.
                    ReceiveActivity.this.helpText.setVisibility(View.GONE);
                }
                else {
                    final Intent intent = new Intent(ReceiveActivity.this.getApplicationContext(), ActivityActivity.class);
                    ReceiveActivity.this.startActivity(intent);
                    ReceiveActivity.this.finish();
                }
            }

            @Override
            public final void onStarted(final TaskLoop taskLoop) {
                super.onStarted(taskLoop);
                // Kept so releaseTask can cancel this task if the screen is destroyed first.
                ReceiveActivity.this.receiveTask = taskLoop;
                ((TransferTask )taskLoop).onTaskAttached(connectionListener);
            }
        };
    }
    
    /**
     * Shared by onCreate and onNewIntent. Intents without a "key" extra are ignored.
     */
    private void handleIntent(final Intent intent) {
        if (intent != null && intent.hasExtra("key")) {
            this.startReceive(intent.getStringExtra("key"));
        }
    }
    
    /**
     * Cancels a task that is still running and blocks until it completes. Clearing the field
     * afterwards makes repeat calls no-ops.
     */
    private void releaseTask() {
        if (this.receiveTask != null) {
            if (this.receiveTask.isRunning()) {
                this.receiveTask.cancel();
                this.receiveTask.awaitCompletion();
            }
            this.receiveTask = null;
        }
    }
    
    /**
     * Ignored while a receive is pending. The button is disabled here and re-enabled only by the
     * result branch of onFinished.
     */
    private void startReceive(final String name) {
        if (!this.receiving) {
            TransferSdk.getInstance().transferManager.receive(name, this.transferListener, SdkTransferManager.UiMode.UI_MODE_ACTIVITY);
            this.progressWait.setVisibility(View.VISIBLE);
            this.downloadButton.setEnabled(false);
            this.receiving = true;
        }
    }
    
    @Override
    public final void applyTheme() {
        super.applyTheme();
        // The SDK's theme resource is applied after the base theme, so its values take precedence.
        this.setTheme(TransferSdk.getInstance().getThemeResId());
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The content view has to be set before any findViewById call below.
        this.setContentView(R.layout.ts_activity_receive);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(this.resolveThemeAttr(R.attr.sdkImageButtonBack));
        this.progressWait = (ProgressBar)this.findViewById(R.id.waitProgress);
        (this.editKey = (EditText)this.findViewById(R.id.editKey)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
                boolean handled = true;
                // Releasing Enter acts like tapping download. Other keys return false and are left to
                // default handling.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    ReceiveActivity.this.downloadButton.performClick();
                }
                else {
                    handled = false;
                }
                return handled;
            }
        });
        this.editKey.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(final Editable editable) {
                // Whitespace-only input such as "   " trims to empty and keeps the button
                // disabled.
                ReceiveActivity.this.downloadButton.setEnabled(!ReceiveActivity.this.editKey.getText().toString().trim().isEmpty());
                // Editing the key hides a shown error and brings the help text back.
                if (ReceiveActivity.this.errorLayout.getVisibility() == View.VISIBLE) {
                    ReceiveActivity.this.errorLayout.setVisibility(View.GONE);
                    ReceiveActivity.this.helpText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            }
        });
        this.downloadButton = this.findViewById(R.id.buttonDownload);
        // Starts disabled because the key field is empty. The text watcher enables it once
        // non-blank text is typed.
        this.downloadButton.setEnabled(false);
        this.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (!ReceiveActivity.this.receiving) {
                    // The key is trimmed, so " abc " is received as "abc".
                    final String trim = ReceiveActivity.this.editKey.getText().toString().trim();
                    if (!trim.isEmpty()) {
                        ReceiveActivity.this.startReceive(trim);
                        ((InputMethodManager)ReceiveActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(ReceiveActivity.this.editKey.getWindowToken(), 0);
                    }
                }
            }
        });
        this.errorLayout = this.findViewById(R.id.layoutError);
        this.helpText = (TextView)this.findViewById(R.id.textHelp);
        this.errorText = (TextView)this.findViewById(R.id.textError);
        // Intent handling runs last, because startReceive uses progressWait and downloadButton,
        // which are only looked up above.
        final Intent intent = this.getIntent();
        // A close action ends the screen without starting a receive.
        if (intent != null && SdkTransferManager.ACTION_CLOSE.equals(intent.getAction())) {
            this.finish();
        }
        else {
            this.handleIntent(intent);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels and waits for a receive still in progress. A task already handed off was cleared
        // earlier, so it is left running.
        this.releaseTask();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A new intent carrying "key" starts a receive unless one is already pending.
        this.handleIntent(intent);
    }
}
