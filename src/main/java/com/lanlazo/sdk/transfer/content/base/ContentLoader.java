/*
 * Runs a ContentModel's load either on a given ExecutorService or on the caller's thread, and
 * turns the model's state events into two optional callbacks. The loader registers itself as the
 * model's listener when built and unregisters in finalize. When the model reports Finished,
 * completionTask runs finishCallback if the model counts as finished, then clears future, which
 * lets start launch the next load.
 */
package com.lanlazo.sdk.transfer.content.base;

import android.content.Context;
import android.os.Bundle;

import com.lanlazo.sdk.transfer.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ContentLoader<T extends com.lanlazo.sdk.transfer.content.base.ContentModel> implements ContentModel.StateListener {

    private Runnable completionTask = new Runnable() {
        @Override public void run() {
            // The finish callback runs only when the model finished uncanceled (the start
            // callback ran in onStart); its exception is logged.
            if(getContent().isFinished()) {
                if(finishCallback != null) {
                    try {
                        finishCallback.run();
                    } catch (Exception e) {
                        Logger.logException(ContentLoader.this, e);
                    }
                }
            }
            future = null;
        }
    };

    /**
     * Exceptions are logged here rather than rethrown, so the submitted Future does not complete
     * exceptionally from this runnable.
     */
    protected Runnable loadTask = new Runnable() {
		@Override
		public void run() {
            if(content != null) {
                try {
                    content.execute(context);
                } catch(Exception e) {
                    Logger.logException(ContentLoader.this, e);
                }
            }
		}
	};

	protected T content;
	protected Context context;
	public Runnable finishCallback;
	Runnable startCallback;
	protected Marker owner;

    public ContentLoader(Context context, T content) {
		this.context = context;
		this.content = content;

        if(this.content != null) {
            this.content.addListener(this);
        }
	}

    @Override
    protected void finalize() {
        if(this.content != null) {
            this.content.removeListener(this);
            this.content = null;
        }
    }

    public final boolean isProcessing() {
        return content != null && content.state == ContentModel.State.Processing;
    }

    public final void restore(final Bundle state) {
        if(this.content != null) {
            this.content.restore(state);
        }
	}

    /**
     * Holds the in-flight submission, and start refuses to launch while it is set and not done.
     */
    Future future;

	public final void setOwner(Marker owner) {
		this.owner = owner;
	}

    @Override public final void onError() {
        Logger.logProvider("%s : OnError", getClass().getSimpleName());
    }
    @Override public final void onFinish() {
        Logger.logProvider("%s : OnFinish", getClass().getSimpleName());
        // Runs on whichever thread called the model's setState, which is the executor thread when
        // start was given one.
        completionTask.run();
    }
    @Override public final void onStart() {
        if(startCallback != null) {
            startCallback.run();
        }
    }
    @Override public final void onStateChange() {
        Logger.logProvider("%s : OnStateChange", getClass().getSimpleName());
    }

    public final void saveState(Bundle state) {
        if(content != null) {
            // Locks the model the way execute does, so state is not written while a load holds the
            // model's lock.
            synchronized (content) {
                this.content.writeState(state);
            }
        }
    }

    public final boolean start(ExecutorService executor) {
        boolean started = false;
        // Returns false if the loader has no model or a submitted load is still running. With a
        // null executor the load runs synchronously and its callbacks have fired before this
        // returns.
        if(content != null && (future == null || future.isDone())) {
            if(executor != null) {
                future = executor.submit(loadTask);
            } else {
                loadTask.run();
            }
            started = true;
        }
        return started;
    }

    public final T getContent() {
        return content;
	}

    public final boolean isFinished() {
        return content != null && content.isFinished();
    }

    public interface Marker {}
}
