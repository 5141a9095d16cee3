/*
 * Base for background API jobs. start() checks the static API key, builds a TransferSession client
 * if none exists, makes a main-looper MessageHandler from the current listener and session store,
 * and then runs the subclass's run() on a new worker thread. Worker code reports through
 * updateState and the log helpers, which only post messages; the handler delivers them on the main
 * thread. Cancellation is a shared AtomicBoolean that runRetry and waitSeconds poll, and cancel()
 * also stops the client on its own thread. setApiKey and setListener must come before start(),
 * because start() reads the key and the handler copies the listener when it is built.
 */
package com.lanlazo.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanlazo.sdk.common.client.TransferSession;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ApiTask implements Runnable {
	/**
	 * Checked failure that carries a task code. runRetry rethrows it at once instead of retrying.
	 */
	protected final class TaskException extends Exception {
		int code;
		
		TaskException(int code) {
			this.code = code;
		}
		
		TaskException(int code, String message) {
			super(message);
			this.code = code;
		}
	}
	
	/**
	 * Main states passed first to StateListener; the finished and error constants below travel as
	 * the code.
	 */
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_ERROR = 2;
	
	public static final int STATE_FINISHED_SUCCESS = 257;
	public static final int STATE_FINISHED_CANCEL = 258;
	public static final int STATE_FINISHED_ERROR = 259;
	
	/**
	 * Codes sent with STATE_ERROR; updateState copies such a code into errorCode.
	 */
	public static final int ERROR_WRONG_API_KEY = 513;
	public static final int ERROR_SERVER_WRONG_PROTOCOL = 514;
	public static final int ERROR_SERVER_NETWORK = 515;
	
	protected static final int ERROR_RETRY_EXCEEDED = 516;
	protected static final int ERROR_NONE = 0;

	public interface Observer {
	}
	
	public static interface SessionStore {
	}
	
	public static interface StateListener {
		void onStateChanged(int state, int code, Object detail);
	}
	
	/**
	 * Message kinds posted to MessageHandler; only MESSAGE_STATE reaches the listener.
	 */
	private static final int MESSAGE_STATE = 1;
	private static final int MESSAGE_LOG_GA = 2;
	private static final int MESSAGE_LOG_FLURRY = 3;
	
	/**
	 * Static, so every task shares them: the session store is copied into each new handler, and
	 * apiKey is copied into each client by setClient.
	 */
	private static SessionStore sessionCache;
	private static Host hostCallback;
	protected static String apiKey;

	
	public interface Host {
	}

	protected Thread worker;
	protected TransferSession client;
	protected StateListener listener;
	protected AtomicBoolean cancelled = new AtomicBoolean();
	protected Handler handler;
	protected Context context;
	protected URL baseUrl;
	/**
	 * Last code sent with STATE_ERROR, or ERROR_NONE if none was sent.
	 */
	public int errorCode = ERROR_NONE;

	/**
	 * Fixes the base that subclasses resolve relative paths against, e.g. "key/delete" resolves to
	 * .../api/v1/key/delete.
	 */
	public ApiTask(Context context) {
		this.context = context;
		try {
			baseUrl = new URL("https://api.file-transfer.example/api/v1/");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public final void start() {
		Looper looper = Looper.getMainLooper();

		// Starting again while the worker is alive does not run a second time; it only posts
		// FINISHED with STATE_FINISHED_ERROR through the handler of the earlier start.
		if (worker != null && worker.isAlive()) {
			updateState(STATE_FINISHED, STATE_FINISHED_ERROR, null);
		} else {
			// Made only once a key is set, so a start without one leaves no keyless client.
			if (client == null && apiKey != null) {
				setClient(new TransferSession());
			}
            // A fresh handler on each start takes the current listener and session store, and it
            // must exist before any updateState, the missing-key branch below included.
            handler = new MessageHandler(looper, listener, sessionCache);
            // Clears a cancel from an earlier run, so a restarted task runs again.
            cancelled.set(false);
			
			if (apiKey != null) {
				worker = new Thread(this);
				worker.start();	
			} else {
				// Without a key no thread starts; the listener gets ERROR and then
				// FINISHED/FINISHED_ERROR, in that order, on the main looper.
				updateState(STATE_ERROR, ERROR_WRONG_API_KEY, null);
				updateState(STATE_FINISHED, STATE_FINISHED_ERROR, null);
			}
		}
	}

    /**
     * Bound to the main looper, so listener callbacks run on that thread whichever thread posted
     * them.
     */
    static final class MessageHandler extends Handler {
        private StateListener listener;
        private SessionStore sessionStore;

        MessageHandler(Looper looper, StateListener listener, SessionStore sessionStore) {
            super(looper);
            this.listener = listener;
            this.sessionStore = sessionStore;
        }

        @Override
        public final void handleMessage(Message message) {
            Object[] args;
            switch (message.what) {
                // Payload is {state, code, detail}; an array shorter than three is dropped.
                case MESSAGE_STATE: // update state
                    if (listener != null) {
                        args = (Object[]) message.obj;
                        if (args.length >= 3) {
                            int state = (Integer) args[0];
                            int code = (Integer) args[1];
                            Object detail = args[2];
                            listener.onStateChanged(state, code, detail);
                        }
                    }
                    break;

                case MESSAGE_LOG_GA:
                    if (sessionStore != null) {
                        args = (Object[]) message.obj;

                        if (args.length >= 4) {
                            ((Long) args[3]).longValue();
                        }
                    }

                    break;

                case MESSAGE_LOG_FLURRY:
                    if (hostCallback != null) {
                        Object data = message.obj;
                    }
                    break;

                default:
                    break;
            }
        }
    }

	public void initClient(Observer observer) {
	}

	public void initDefaultClient(Observer observer) {
		initClient(observer);
	}

	/**
	 * Copies the key as it is now; a key set later does not reach a client that already exists.
	 */
	protected void setClient(TransferSession client) {
		this.client = client;
        this.client.apiKey = apiKey;
	}

    public static void setApiKey(String key) {
        apiKey = key;
    }
	
	/**
	 * Blocks the caller until the worker ends, then drops the reference. An interrupt is only
	 * logged, and the reference is still cleared.
	 */
	public final void awaitWorker() {
		if (worker != null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
	}

	/**
	 * Calls callable until it succeeds, at most three times, while not cancelled. A TaskException
	 * propagates at once. Any other exception waits three seconds and retries, and the third
	 * failure is rethrown. Example: fail, wait, fail, wait, fail, and then the third exception
	 * propagates. If the task is already cancelled, callable is never called and the method
	 * returns normally.
	 */
	protected final void runRetry(Callable<Void> callable) throws Exception {
		final int MAX_RETRY = 3;
		int retryCount = 1;
		
		while (!cancelled.get()) {
			try {
				callable.call();
			} catch (TaskException e) {
				throw e;
			} catch (Exception e) {
				// A cancel noticed after a failed call rethrows at once instead of waiting.
				if (retryCount >= MAX_RETRY || cancelled.get()) {
					throw e;
				}
				// retry task
				waitSeconds(3);
				retryCount++;
				continue;
			}
			break;
		}
	}
	
	/**
	 * Needs the handler made by start().
	 */
	protected final boolean hasPendingMessages() {
		return handler.hasMessages(MESSAGE_STATE);
	}

    private int lastCode;
    private Object lastExtra;

	/**
	 * Callable from any thread: it posts the triple to the main-thread handler and then logs the
	 * event when the state is an error.
	 */
	protected void updateState(int mainState, int code, Object extra) {
        if (code != lastCode || extra != lastExtra) {
            lastCode = code;
            lastExtra = extra;
        }

		if (mainState == STATE_ERROR) {
			errorCode = code;
		}
		handler.obtainMessage(MESSAGE_STATE, new Object[]{mainState, code, extra}).sendToTarget();
		reportError(mainState, code);
	}
	
	/**
	 * Codes sent with STATE_ERROR are logged by stateName(), which BaseTask makes answer every
	 * code. Example: ERROR_WRONG_API_KEY is logged as "error_wrong_api_key".
	 */
	protected void reportError(int mainState, int code) {
		if (mainState == STATE_ERROR) {
			String task = getTaskName();
			logEvent(task, "task_error", stateName(code).toLowerCase());
			HashMap<String, String> userData = new HashMap<String, String>();
			userData.put("error", stateName(code).toLowerCase());
			logFlurryEvent(task, userData);
		}
	}
	
	protected final void postState(int mainState, int code) {
		updateState(mainState, code, null);
	}

	/**
	 * Gives names for the state and code constants, used by reportError in logs. Unknown values
	 * give null; subclasses add their own codes and defer to this one.
	 */
	public String stateName(int state) {
		switch (state) {
		case STATE_UNKNOWN: return "UNKNOWN";
		case STATE_FINISHED: return "FINISHED";
		case STATE_ERROR: return "ERROR";
		
		// Additional error/finished codes
		case STATE_FINISHED_SUCCESS: return "FINISHED_SUCCESS";
		case STATE_FINISHED_CANCEL: return "FINISHED_CANCEL";
		case STATE_FINISHED_ERROR: return "FINISHED_ERROR";
		
		case ERROR_WRONG_API_KEY: return "ERROR_WRONG_API_KEY";
		case ERROR_SERVER_WRONG_PROTOCOL: return "ERROR_SERVER_WRONG_PROTOCOL";
		case ERROR_SERVER_NETWORK: return "ERROR_SERVER_NETWORK";

		default: return null;
		}			
	}

    /**
     * Short names for two codes only; every other code gives null.
     */
    public String errorName(int code) {
        switch (code) {
            case ERROR_RETRY_EXCEEDED: return "RETRY_EXCEEDED";
            case ERROR_SERVER_WRONG_PROTOCOL: return "PROTOCOL_ERROR";
            default: return null;
        }
    }

    protected abstract String getTaskName();

	public boolean canRetry() {
		return false;
	}
	
	/**
	 * The base has no results. Subclasses answer their own codes, as KeyDeleteTask does with the
	 * keys it deleted.
	 */
	public Object getResult(int type) {
		return null;
	}

	/**
	 * Takes effect at the next start(), when the handler is built with it.
	 */
	public final void setListener(StateListener stateListener) {
		listener = stateListener;
	}
	
	/**
	 * Sets the flag that runRetry and waitSeconds poll. client.cancel() runs on a new thread, so
	 * the caller does not wait for it.
	 */
	public void cancel() {
		cancelled.set(true);
		if (client != null) {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					client.cancel();
				}
			}).start();
		}	
	}

	/**
	 * Sleeps in one-second steps and checks the flag before each step, so a cancel ends the wait
	 * within about a second. An interrupt is logged, and the loop goes on.
	 */
	protected final void waitSeconds(int sec) {
		for (int i = 0; i < sec; i++) {
			if (!cancelled.get()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
	}
	
	protected final Context getContext() {
		return context;
	}

	protected final void logEvent(String category, String action, String label) {
		logEventWithValue(category, action, label, 0);
	}
	
	/**
	 * Posted rather than run, so logs written from the worker are handled on the main looper.
	 */
	protected final void logEventWithValue(String category, String action, String label, long value) {	
		handler.obtainMessage(MESSAGE_LOG_GA, new Object[]{category, action, label, value}).sendToTarget();
	}
	
	protected final void logFlurryEvent(String task, Map<String, String> userData) {
		handler.obtainMessage(MESSAGE_LOG_FLURRY, new Object[]{task, userData}).sendToTarget();
	}
}
