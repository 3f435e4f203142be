/*
 * Holds one shared, fixed pool of three threads named "UIThreads-0" onward, each running at
 * THREAD_PRIORITY_MORE_FAVORABLE. The pool is built when the class loads, and its threads start as
 * tasks arrive.
 */
package com.lorlemex.util;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkerThreads {
	private static final int NUMBER_OF_THREADS_IN_POOL = 3;
	final static int UTILS_UI_THREADS_PRIORITY = Process.THREAD_PRIORITY_MORE_FAVORABLE;
	final static int UTILS_SERVICE_THREADS_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
	final static int UTILS_UI_WORKERTHREADS_PRIORITY = 1;
	public static final ExecutorService executors = Executors.newFixedThreadPool(NUMBER_OF_THREADS_IN_POOL,
					new MintThreadFactory("UIThreads", UTILS_UI_THREADS_PRIORITY));

	/**
	 * The private constructor keeps this class static-only.
	 */
	private WorkerThreads()
	{
		
	}
}
