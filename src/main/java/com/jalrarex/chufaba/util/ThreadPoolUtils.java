/*
 * Builds thread pools sized from the processor count and lazily holds one shared global pool.
 * getGlobalExecutor creates that pool on first use under a lock, and createExecutor supplies a
 * bounded queue and a factory that numbers thread names.
 */
package com.jalrarex.chufaba.util;

import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {
    /**
     * volatile so the unlocked first check sees a fully built pool.
     */
    private static volatile ThreadPoolExecutor globalExecutor;
    private static final Object lock = new Object();

    public static ThreadPoolExecutor getGlobalExecutor() {
        if (globalExecutor == null) {
            synchronized (lock) {
                // Checked again inside the lock so two racing first callers create only one pool.
                if (globalExecutor == null) {
                    globalExecutor = createExecutor("GlobalThreadPool", new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            // A rejected task is only logged and then dropped.
                            LogUtils.error("globalThreadPoolExecutor", "rejectedExecution: " + r);
                        }
                    });
                }
            }

        }

        return globalExecutor;
    }

    public static ThreadPoolExecutor createExecutor(String poolName, RejectedExecutionHandler handler) {
        final int ioThreads = Runtime.getRuntime().availableProcessors();
        final BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>(100);
        // Example with 4 processors: 5 core threads, up to 9 in all; extra threads start only once
        // the 100-slot queue is full, so a task is rejected when 9 are busy and 100 wait; idle
        // extra threads end after 5 seconds.
        final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                ioThreads + 1,
                ioThreads * 2 + 1,
                //keepAliveTime
                5,
                //unit
                TimeUnit.SECONDS,
                //blockingQueue
                blockingQueue,
                //threadFactory
                new NamedThreadFactory(poolName),
                //handler
                handler);
        return threadPool;
    }

    private static class NamedThreadFactory implements ThreadFactory {
        AtomicInteger threadNumber = new AtomicInteger(1);

        private String namePrefix;

        private NamedThreadFactory(String threadPoolName) {
            this.namePrefix = TextUtils.isEmpty(threadPoolName) ? "ChufabaThreadPool" : threadPoolName;
        }

        @Override
        public Thread newThread(Runnable r) {
            //默认名称“ChufabaThreadPool#1”,“ChufabaThreadPool#2”...的格式
            //否则是根据传递进来的threadPoolName + “#”数字
            return new Thread(r, namePrefix + "#" + threadNumber.getAndIncrement());
        }
    }
}
