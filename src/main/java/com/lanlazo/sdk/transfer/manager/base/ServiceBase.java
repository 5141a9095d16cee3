/*
 * Keeps a process-wide registry of every constructed service through weak references, so one
 * context can be pushed to all live services. attachContext sets the context and calls onStart on
 * each live one; detachContext calls onStop, then clears the context. findInstance returns the
 * first live service of the given class, or null.
 */
package com.lanlazo.sdk.transfer.manager.base;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceBase {
	/**
	 * The copy-on-write list lets these loops run while services register or unregister.
	 */
	private static List<WeakReference<ServiceBase>> instances = new CopyOnWriteArrayList<WeakReference<ServiceBase>>();
	private WeakReference<ServiceBase> selfRef = new WeakReference<ServiceBase>(this);
	public Context context;

	public static void attachContext(Context c) {
		for (WeakReference<ServiceBase> it : instances) {
			ServiceBase service = it.get();
			if (service != null) {
				service.context = c;
				service.onStart();
			}
		}
		for (WeakReference<ServiceBase> it : instances) {
			if (it.get() != null) {
				it.get();
			}
		}
		for (WeakReference<ServiceBase> it : instances) {
			if (it.get() != null) {
				it.get();
			}
		}
	}

	public static void detachContext() {
		for (WeakReference<ServiceBase> it : instances) {
			ServiceBase service = it.get();
			if (service != null) {
				service.onStop();
				service.context = null;
			}
		}
	}

	protected ServiceBase() {
		instances.add(selfRef);
	}

	protected void onStart() { }
	protected void onStop() { }

	public static ServiceBase findInstance(Class<?> clazz) {
		for (WeakReference<ServiceBase> it : instances) {
			if (it.get() != null && clazz.isInstance(it.get())) {
				return it.get();
			}
		}
		return null;
	}

	@Override
	protected void finalize() throws Throwable {
		instances.remove(selfRef);
		super.finalize();
	}
}
