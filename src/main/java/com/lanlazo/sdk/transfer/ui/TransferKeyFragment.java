/*
 * Shows a transfer key with a ten-minute countdown. The key is set on the public field and shown
 * by showKey(), which onViewCreated() also calls, so it works whether the key arrives before or
 * after the view. showKey() starts two main-looper tasks: refreshTask redraws the remaining time
 * every 500 ms, and expireTask swaps in the expired message after 600000 ms and cancels both.
 * onDestroyView() cancels them as well.
 */
package com.lanlazo.sdk.transfer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlazo.android.flipbrowser.R;
import com.lanlazo.sdk.transfer.manager.TransferSdk;

public final class TransferKeyFragment extends Fragment {
    private View container;
    private ProgressBar progressBar;
    private TextView keyView;
    private TextView timeView;
    public String key;
    public OnShareClickListener shareListener;
    protected Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    protected Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long limit = 600L;
            // Whole seconds left out of 600: for example, 125400 ms elapsed gives 125 s, which
            // leaves 475 s, shown as 07:55. Reposting stops once the value reaches zero or less.
            long diffSecs = (limit - (currentTime - startTime) / 1000);
            updateTimeView(diffSecs);
            if(diffSecs > 0) {
                handler.postDelayed(this, 500);
            }
        }
    };

    protected Runnable expireTask = new Runnable() {
        @Override
        public void run() {
            timeView.setText(String.format(getResources().getString(R.string.message_key_expired), key));
            cancelTimers();
        }
    };

    private void cancelTimers() {
        handler.removeCallbacks(expireTask);
        handler.removeCallbacks(refreshTask);
    }

    private void updateTimeView(long time) {
        // Clamped so a late tick shows 00:00 rather than a negative time; minutes and seconds are
        // zero-padded and coloured through Html.fromHtml.
        time = Math.max(time, 0);
        timeView.setText(Html.fromHtml(String.format(getString(R.string.message_key_time), String.format("<font color=#FF2D55>%02d:%02d</font>", time / 60, time % 60))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ts_fragment_transfer_key, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        this.keyView = (TextView)view.findViewById(R.id.keyView);
        this.progressBar = (ProgressBar)view.findViewById(R.id.waitProgress);
        this.timeView = (TextView)view.findViewById(R.id.textKeyTime);
        this.container = view.findViewById(R.id.container);
        progressBar.setVisibility(View.VISIBLE);
        container.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.shareLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareListener != null) {
                    shareListener.onShareClick();
                }
            }
        });

        view.findViewById(R.id.sendAnywhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    TransferSdk.openPlayStore(getActivity());
                }
            }
        });

        showKey();
    }

    public final void showKey() {
        // Does nothing until both the key and the view exist; whichever comes later,
        // onViewCreated() or a direct call, then shows the key.
        if(key == null || keyView == null) {
            return;
        }
        // A six-character key is shown as two groups of three, for example "ABC DEF".
        if(key.length() == 6) {
            String show = String.format("%s %s", key.substring(0, 3), key.substring(3, 6));
            keyView.setText(show);
        } else {
            keyView.setText(key);
        }
        startTime = System.currentTimeMillis();
        handler.postDelayed(refreshTask, 500);
        handler.postDelayed(expireTask, 600000L);
        // Shows 10:00 right away, because the first refresh runs only after 500 ms.
        updateTimeView(600L);
        progressBar.setVisibility(View.INVISIBLE);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelTimers();
    }

    public interface OnShareClickListener {
        void onShareClick();
    }
}
