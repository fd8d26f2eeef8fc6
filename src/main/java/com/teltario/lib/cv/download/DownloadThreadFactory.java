/*
 * Builds threads that all join one thread group named by the constructor argument, each named that
 * name plus a dash and a counter starting at 1, like name-1, name-2.
 */
package com.teltario.lib.cv.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadThreadFactory implements ThreadFactory {
	
    final AtomicInteger mThreadNumber = new AtomicInteger(1);
    final ThreadGroup mThreadGroup;

    DownloadThreadFactory(String threadName) {
    	mThreadGroup = new ThreadGroup(threadName);
    }

	@Override
	public Thread newThread(Runnable r) {
        Thread t = new Thread(mThreadGroup, r, mThreadGroup.getName() + "-"
                + mThreadNumber.getAndIncrement());
        return t;
	}
	
}
