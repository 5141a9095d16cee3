/*
 * Base class for loadable content: subclasses implement load, and execute drives it through a
 * fixed state sequence while notifying listeners. execute moves to Starting, then Processing, runs
 * load under the model's own lock, records Canceled or Error if it failed, and then sets Finished.
 * Options sit in the values map, and readState and writeState copy the cancel flag, last error and
 * state into a Bundle so restore can replay them.
 */
package com.lanlazo.sdk.transfer.content.base;

import android.content.Context;
import android.os.Bundle;

import com.lanlazo.sdk.transfer.util.Logger;
import com.lanlazo.sdk.transfer.task2.TaskLoop;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContentModel {

	// Internal Methods

    protected final String bundleKey(String value) {
        // Prefixes the fully qualified class name, so bundleKey("x") in DeviceListModel gives
        // "com.lanlazo.sdk.transfer.content.DeviceListModel_x", which keeps the keys of different
        // models apart in one Bundle.
        return String.format("%s_%s", this.getClass().getName(), value);
    }

	private Task task = new Task() {
		@Override
		public void run(Context context) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException {
            synchronized (ContentModel.this) {
                load(context);
            }
		}
	};

	// Values

    protected HashMap<String, Object> values = new HashMap<String, Object>();

    public final void put(String key, Object value) {
        values.put(key, value);
    }
    public final Object get(String key, Object defaultValue) {
        // A key put with a null value returns null, not the default, and only an absent key falls
        // back.
        if (values.containsKey(key)) {
            return values.get(key);
        } else {
            return defaultValue;
        }
    }

    public void readState(Bundle savedInstanceState) {
		canceled = savedInstanceState.getBoolean("content_model_is_canceled");
        lastErrorMessage = savedInstanceState.getString("content_model_last_error_message");
        state = (State) savedInstanceState.getSerializable("content_model_state");
    }
    public void writeState(Bundle outState) {
		outState.putBoolean("content_model_is_canceled", canceled);
        outState.putString("content_model_last_error_message", lastErrorMessage);
        outState.putSerializable("content_model_state", state);
    }

    protected List<StateListener> listeners = new CopyOnWriteArrayList<StateListener>();
    /**
     * Notified after listeners and cleared at the end of every execute and restore, so entries
     * here hear one run only.
     */
    protected List<StateListener> finishListeners = new CopyOnWriteArrayList<StateListener>();

    public interface StateListener {
        void onError();
        void onFinish();
        void onStart();
        void onStateChange();
    }

    public final void addListener(StateListener listener) {
        // Adding the same listener twice keeps one entry, so it is not notified twice.
        if(listeners.indexOf(listener) == -1)
            listeners.add(listener);
    }

    public final boolean isFinished() {
        // State alone is not enough: a Finished model with the canceled flag set, as readState can
        // restore it, counts as unfinished.
        return !canceled && state == State.Finished;
    }

    public final void removeListener(StateListener listener) {
        int i = listeners.indexOf(listener);
        if(i != -1)
            listeners.remove(i);
    }

	public abstract void load(Context context) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException;

	public enum State {
		NotYet,
		Starting,
        Processing,
		Error,
		Canceled,
		Finished,
	}

    volatile State state = State.NotYet;

    private void setState(State state, String msg) {
		this.state = state;

        // onStateChange reaches every listener first, then the state-specific callback follows,
        // with listeners before finishListeners.
        if(!listeners.isEmpty())for (StateListener listener : listeners) {
            listener.onStateChange();
        }
        if(!finishListeners.isEmpty())for (StateListener listener : finishListeners) {
            listener.onStateChange();
        }

        switch (state) {
		case Starting:
            if(!listeners.isEmpty())for (StateListener listener : listeners) {
                listener.onStart();
            }
            if(!finishListeners.isEmpty())for (StateListener listener : finishListeners) {
                listener.onStart();
            }
			break;
		case Error:
            // Only the Error transition stores msg, and other transitions leave lastErrorMessage
            // untouched.
            lastErrorMessage = msg;
            if(!listeners.isEmpty())for (StateListener listener : listeners) {
                listener.onError();
            }
            if(!finishListeners.isEmpty())for (StateListener listener : finishListeners) {
                listener.onError();
            }
            break;
        case Finished:
            if(!listeners.isEmpty())for (StateListener listener : listeners) {
                listener.onFinish();
            }
            if(!finishListeners.isEmpty())for (StateListener listener : finishListeners) {
                listener.onFinish();
            }
            break;
		default:
			break;
		}

	}
	protected abstract class Task {
		public abstract void run(Context context) throws TaskLoop.TaskReusedException, TaskLoop.TaskBusyException;
	}

    private volatile boolean canceled;
    private String lastErrorMessage;

	public final void execute(Context context) {
        try {
            canceled = false;
            lastErrorMessage = null;

            try {
                // lets the compiler accept the InterruptedException handler below
                if (false) {
                    throw (InterruptedException) null;
                }
				setState(State.Starting, null);

                setState(State.Processing, null);

                // This is the same lock Task.run takes, so saveState and restore's readState wait
                // for a running load.
                synchronized (this) {
                    task.run(context);
                }
            } catch (InterruptedException e) {
                setState(State.Canceled, null);
            } catch (Exception e) {
                setState(State.Error, e.getMessage());
                Logger.logException(this, e);
            }

            // Reached after success, cancel and error alike, so an erroring load sends onError and
            // then onFinish.
            setState(State.Finished, null);

        } catch (Exception e) {
        }
        finishListeners.clear();
	}

    public final void restore(Bundle state) {
        canceled = false;
        lastErrorMessage = null;

        setState(State.Processing, null);

        synchronized (ContentModel.this){
            readState(state);
        }
        // Re-sends the restored state: a bundle saved as Finished fires onFinish again, which lets
        // a loader run its finish callback without reloading.
        setState(this.state, null);

        finishListeners.clear();
    }
}
