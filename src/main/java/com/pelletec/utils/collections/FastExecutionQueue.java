package com.pelletec.utils.collections;

import android.util.Log;

import java.util.LinkedList;

/**
 * Runs queued tasks one after the other on a single worker thread. When the queue is full, the
 * oldest waiting task is dropped to make room for the new one.
 */
public class FastExecutionQueue {
	private static final String TAG = "FastExecutionQueue";

	private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
	private final int mCapacity;
	private final String mThreadName;
	private Thread mThread = null;

	public FastExecutionQueue(int capacity, String threadName) {
		mCapacity = capacity;
		mThreadName = threadName;
	}

	/**
	 * Starts the worker thread, unless it is already running.
	 */
	public synchronized void start() {
		if (mThread == null) {
			mThread = new Thread(mThreadName) {
				@Override
				public void run() {
					runTasks(this);
				}
			};
			mThread.start();
		}
	}

	/**
	 * Stops the worker thread and drops the waiting tasks.
	 */
	public synchronized void stop() {
		mThread = null;
		mQueue.clear();
		notifyAll();
	}

	public synchronized void enqueue(Runnable task) {
		if (mQueue.size() >= mCapacity) {
			mQueue.removeFirst();
		}
		mQueue.addLast(task);
		notifyAll();
	}

	private void runTasks(Thread worker) {
		while (true) {
			Runnable task;
			synchronized (this) {
				while (mThread == worker && mQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mThread != worker) {
					return;
				}
				task = mQueue.removeFirst();
			}
			try {
				task.run();
			} catch (Throwable e) {
				Log.e(TAG, e.toString() + " " + Log.getStackTraceString(e));
			}
		}
	}
}
