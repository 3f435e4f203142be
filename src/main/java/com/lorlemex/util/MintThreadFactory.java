/*
 * Creates threads named after a base name plus a running count, each running its task at a set
 * Android thread priority, which is background unless another is given.
 */
package com.lorlemex.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public class MintThreadFactory implements ThreadFactory {

	private final String mName;
	private final int mPriority;
	private int mCounter;

	public MintThreadFactory(final String name) {
		this(name, Process.THREAD_PRIORITY_BACKGROUND);
	}

	public MintThreadFactory(final String name, final int priority) {
		this.mCounter = 0;
		this.mName = name;
		this.mPriority = priority;
	}

	@Override
	public Thread newThread(final Runnable runnable) {
		// The first thread is "name-0", then "name-1", and so on, because the count increments on
		// each call.
		return new MintPooledThread(runnable, this.mName + "-" + (this.mCounter++), this.mPriority);
	}
	
	public static final class MintPooledThread extends Thread {
		private final int mPriority;

		MintPooledThread(Runnable runnable, String threadName, int priority) {
			super(runnable, threadName);
			this.mPriority = priority;
		}

		@Override
		public void run() {
			// Process.setThreadPriority with one argument changes the calling thread, so it has to
			// run here on the new thread and not in the constructor, which runs on the creating
			// thread.
			Process.setThreadPriority(this.mPriority);
			super.run();
		}
	}
}
