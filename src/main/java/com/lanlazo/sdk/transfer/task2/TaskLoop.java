/*
 * Runs a worker loop that gets an ApiTask from createTask(), queues it, applies client options,
 * starts it and then polls while `waiting` is set. It repeats only while not cancelled and
 * something sets `running` again during the pass. The task's state changes come back through
 * CommandCallback into dispatchEvent, which records phase and status. dispatchEvent then routes
 * the event by oldState to the result, error or observer hooks that subclasses override. start()
 * may be called once per instance. Start and finish notifications are posted to the main looper,
 * and finishing also clears every listener.
 */
package com.lanlazo.sdk.transfer.task2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanlazo.common.ApiTask;
import com.lanlazo.common.BaseTask;
import com.lanlazo.sdk.transfer.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class TaskLoop {
	/**
	 * Shared by every loop; used only when the instance's own options field is null.
	 */
	private static ApiTask.Observer defaultOptions = null;
	public static final class TaskState {
		public static final int IDLE = 1;
		public static final int RUNNING = 2;
		public static final int FINISHED = 3;
		private static final int[] values = new int[] {
				IDLE, RUNNING, FINISHED
		};

		protected TaskState(){}
	}
	protected Context context;
	/**
	 * Copy-on-write lists let listeners be added or removed from other threads while an event loop
	 * iterates them without ConcurrentModificationException.
	 */
	protected List<Object> rawListeners = new CopyOnWriteArrayList<Object>();
	protected List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	protected List<ExtraListener> observers = new CopyOnWriteArrayList<ExtraListener>();
	public static abstract class TaskListener {
		public void onStarted(TaskLoop task){};
		public void onFinished(TaskLoop task){};
	}
	public static abstract class ExtraListener {};
	public interface TaskHandle {
	}
	public final class TaskReusedException extends Exception {
		public TaskReusedException() {
			super("Do not reuse Command.");
		}
	}
	public final class TaskBusyException extends Exception {
		public TaskBusyException() {
			super("Task is busy. Already running.");
		}
	}
	public static final class Extras extends HashMap<String, Object> {}
	public BaseTask.Options options;
	public Extras extras = new Extras();
	private int state = TaskState.IDLE;
	/**
	 * Bridges the running task's state changes into dispatchEvent, on whatever thread the task
	 * reports from.
	 */
	private final class CommandCallback implements ApiTask.StateListener {
		@Override
		public final void onStateChanged(int oldState, int newState, Object extra) {
			dispatchEvent(oldState, newState, extra);
		}
	};
	private CommandCallback commandCallback = new CommandCallback();
	/**
	 * The head of the queue is the current task, so currentTask() and every getter that reads task
	 * results look at the head.
	 */
	private Queue<ApiTask> queue = new ConcurrentLinkedQueue<ApiTask>();
	private Runnable loopRunnable = new Runnable() {
		@Override
		public final void run() {
			runLoop();
		}
	};
	private boolean started = false;
	private TaskHandle taskSlot;
	/**
	 * context is assigned before the reuse check, so a rejected second call still replaces it.
	 * With a null executor the loop runs inline and start() returns only after it ends. If that
	 * caller is the main thread, the posted start and finish notifications run only afterwards.
	 */
	public TaskLoop start(Context context, ExecutorService e) throws TaskReusedException, TaskBusyException {
		this.context = context;

		if (started) throw new TaskReusedException();
		started = true;

		if (currentTask() != null) throw new TaskBusyException();

		executor = e;
		// Cleared so awaitCompletion() has nothing to wait on when the loop ran inline.
		future = null;

		if (executor != null) {
			future = executor.submit(loopRunnable);
		} else {
			loopRunnable.run();
		}

		return this;
	}
	private ExecutorService executor;
	private Future future;



	/**
	 * Runs on the main thread. reset() comes after the listeners are told, so they still receive
	 * onFinished before they are removed.
	 */
	protected final void notifyFinished() {
		endTime = System.currentTimeMillis();
		state = TaskState.FINISHED;

		for (TaskListener listener : listeners) listener.onFinished(this);

		reset();
	}
	protected void notifyStarted() {
		state = TaskState.RUNNING;

		for (TaskListener listener : listeners) listener.onStarted(this);
	}

	/**
	 * phase and status take the raw state pair first, then the switch routes on oldState. The log
	 * line reads stateName from the current task, so a task must be queued when events arrive.
	 */
	protected void dispatchEvent(int oldState, int newState, Object obj) {
		setStatus(oldState, newState);

		ApiTask task = currentTask();
		Logger.logCommand(this, "%s: %s, %s, %s", this.getClass().getSimpleName(), task.stateName(oldState), task.stateName(newState), (obj==null?"null":obj.getClass().getName()));

		for (Object l : listeners) {}

		// 1: task finished, 2: result code, 10: observer event
		switch (oldState) {
			case ApiTask.STATE_FINISHED:
				lastResult = newState;
				for (Object l : listeners) {}

				// When more tasks are queued, dropping the head advances currentTask(). The last
				// task stays, so result getters still work after the loop ends.
				if (queue.size() > 1)
					queue.poll();
				break;
			case ApiTask.STATE_ERROR:
				setResultCode(oldState, newState, obj);
				break;
			case 10:
				handleEvent(oldState, newState, obj);
				break;
		}
	}

	private int lastResult = 0;
	/**
	 * Volatile because other threads set it while runLoop polls it.
	 */
	protected volatile boolean waiting;
	public int status;
	public int phase;
	protected boolean running;
	public int resultCode;



	protected final void runLoop() {

		Logger.logTask(this, "Starting TaskLoop.");

		startTime = System.currentTimeMillis();
		passCount = 0;
		// Posting through the main looper means listeners always run on the main thread, whichever
		// thread the loop uses.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public final void run() {
				notifyStarted();
			}
		});

		running = true;
		while(!cancelled & running)
		{
			Logger.logTask(this, "%dst Pass", passCount+1);
			// Status, result and the waiting flag start from zero on each pass, so values left by
			// an earlier task do not carry over.
			setStatus(0, 0);
			resultCode = 0;
			waiting = false;
			running = false;

			ApiTask task = createTask();

			if(task != null)
				Logger.logTask(this, "Task created.(%s)", task.toString());
			else
				Logger.logTask(this, "Task is null");


			if(task != null) {
				queue.add(task);
				Logger.logTask(TaskLoop.this, "Task added to queue. Total count is %d", queue.size());

				// Instance options win over the static defaults. With neither set, no client
				// initialisation happens here.
				if(options != null) {
					Logger.logTask(TaskLoop.this, "Setting option values");
					task.initClient(options);
				} else if(defaultOptions != null) {
					Logger.logTask(TaskLoop.this, "Setting default option values");
					task.initDefaultClient(defaultOptions);
				}
				// Runs before start() so listeners see cleared state before any event of the new
				// task arrives.
				resetTaskState();

				if(!cancelled) {
					task.setListener(commandCallback);

					Logger.logTask(TaskLoop.this, "Task starting");
					task.start();

					Logger.logTask(TaskLoop.this, "Task awaiting");
					task.awaitWorker();
					Logger.logTask(TaskLoop.this, "Task finished");

					onTaskAttached(task);
				} else {
					// No task is started on this pass, but phase and status are still set so
					// getStatusMessage() has a value.
					phase = ApiTask.STATE_FINISHED;
					status = ApiTask.STATE_FINISHED_CANCEL;
				}

				Logger.logTask(this, "Begin task waiting Loop");
				// Polls every 500 ms, so a cancel is noticed within about half a second. An
				// interrupt is only printed, and polling continues.
				while(!cancelled && waiting)
				{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Logger.logTask(this, "End task waiting Loop");
			}

			passCount++;
			Logger.logTask(this, "Incrementing passCount: %d", passCount);
		}

		Logger.logTask(this, "All finished");
		handler.post(new Runnable() {
			@Override
			public final void run() {
				notifyFinished();
			}
		});

		Logger.logTask(this, "Finishing TaskLoop.");
	}

	private void setStatus(int oldState, int newState) {
		this.phase = oldState;
		this.status = newState;
	}

	protected abstract ApiTask createTask();

	/**
	 * Returns the caller's fallback when no task is queued.
	 */
	public final Object getTaskValue(int state, Object value) {
		ApiTask task = currentTask();
		return (task!=null?task.getResult(state):value);
	}

	public final Object getExtra(String key) {
		return extras.get(key);
	}

	/**
	 * One fixed code gets its own message before the task is consulted. Any other code yields null
	 * while no task is queued.
	 */
	public final String getStatusMessage(int status) {
		switch (status) {
			case -16777215:
				return "Creating Task Failed.";
		}

		ApiTask task = currentTask();
		if(task != null)
			return task.stateName(status);
		else
			return null;
	}

	protected void onEvent(int oldState, int newState, Object obj) {
		for (TaskListener listener : listeners) {}

		switch(newState) {
			case 513: {
				for (Object l : rawListeners) {
				}
				break;
			}
			case 514: {
				for (Object l : rawListeners) {
				}
				break;
			}
			case 515: {
				for (Object l : rawListeners) {
				}
				break;
			}
			case 517: {
				for (Object l : rawListeners) {
				}
				break;
			}
			case 518: {
				for (Object l : rawListeners) {
				}
				break;
			}
		}
	}

	protected void onTaskAttached(ApiTask task){}

	public final void addListener(TaskListener listener) {
		listeners.add(listener);
	}

	public final void addObserver(ExtraListener observer) {
		observers.add(observer);
	}


	public final void putExtra(String key, Object value) {
		extras.put(key, value);
	}

	/**
	 * Blocks only when the loop was started on an executor. Interruption and execution failures
	 * are printed, not rethrown.
	 */
	public final void awaitCompletion() {
		if(future != null && !future.isDone()) {
			try {
				future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onObserverEvent(int oldState, int newState, Object obj) {
		for (TaskListener listener : listeners) {}

		switch(newState) {
			case 2561: {
				for (ExtraListener l : observers) {
				}
				break;
			}
			case 2562: {
				for (ExtraListener l : observers) {
				}
				break;
			}
		}
	}

	public final void removeListener(TaskListener listener) {
		listeners.remove(listener);
	}

	public final void removeObserver(ExtraListener listener) {
		observers.remove(listener);
	}

	public long startTime;
	public long endTime;
	public final boolean hasExtra(String key) {
		return extras.containsKey(key);
	}
	public volatile boolean cancelled = false;
	/**
	 * The flag is set first so the loop starts no new task, then every queued task is cancelled.
	 */
	public final void cancel() {
		cancelled = true;

		for(ApiTask t : queue) {
			t.cancel();
		}
	}
	private int passCount;
	/**
	 * Stores the error code that hasResult() checks, then passes the event on to onEvent.
	 */
	protected void setResultCode(int oldState, int newState, Object obj) {
		resultCode = newState;
		onEvent(oldState, newState, obj);
	}
	/**
	 * Drops listeners and the context and executor references. future is kept, so
	 * awaitCompletion() still works after a reset.
	 */
	public void reset() {
		rawListeners.clear();
		listeners.clear();
		observers.clear();
		taskSlot = null;
		executor = null;
		context = null;
	}

	/**
	 * element() throws on an empty queue; that case is turned into null.
	 */
	public final ApiTask currentTask() {
		try {
			return queue.element();
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	protected void handleEvent(int oldState, int newState, Object obj) {
		onObserverEvent(oldState, newState, obj);
	}

	public final String getStatusMessage() {
		return getStatusMessage(status);
	}

	/**
	 * True once an error event has stored a non-zero code. Each pass of runLoop sets the code back
	 * to zero.
	 */
	public final boolean hasResult() {
		return resultCode != 0;
	}

	public final boolean isCompleted() {
		return state == TaskState.FINISHED;
	}

	/**
	 * A loop cancelled on this side never counts as cancelled by the opponent, whatever the last
	 * result was.
	 */
	public final boolean isCancelledByOpponent() {
		return !cancelled && this.lastResult == ApiTask.STATE_FINISHED_CANCEL;
	}

	public final boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Hook run before each task starts. Subclasses clear per-task fields here.
	 */
	protected void resetTaskState() {
		for (TaskListener listener : listeners) {
			ApiTask currentTask = currentTask();
		}
	}
}
