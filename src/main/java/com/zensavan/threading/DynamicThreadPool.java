package com.zensavan.threading;

import com.zensavan.util.RecorderLog;

import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Executor whose workers grow from coreSize up to maxSize as the queue backs up. threadCount and
 * threads change only while the taskQueue lock is held, apart from the constructor.
 */
public class DynamicThreadPool implements Executor {

    private static int poolCount = 0;
    private volatile boolean running = true;

    private final Queue<Runnable> taskQueue;

    private final Thread[] threads;

    private final int coreSize;
    private final int maxSize;
    private final int spawnThreshold;
    private final int threadPriority;

    private int threadCount; // number of live worker threads
    /**
     * Read before the constructor increments poolCount, so the first pool gets id 0.
     */
    private int poolId = poolCount;

    public DynamicThreadPool(Queue<Runnable> queue, int coreSize, int maxSize,
                             int spawnThreshold, int priority) {
        poolCount++;
        this.taskQueue = queue;
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.spawnThreshold = spawnThreshold;
        this.threadPriority = priority;

        threads = new Thread[this.maxSize];
        int i = 0;
        for (; i < this.coreSize; i++) {
            threads[i] = new Worker(poolId, i, threadPriority);
            threads[i].start();
        }
        threadCount = i;
    }

    @Override
    public void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        synchronized (taskQueue) {
            // We can only start new thread when the total thread count is less
            // than maximum and there are no idle threads to accept the request
            if (threadCount < maxSize && (threadCount == 0 || (taskQueue.size() > spawnThreshold))) {
                threads[threadCount] = new Worker(poolId, threadCount, threadPriority);
                threads[threadCount].start();
                threadCount++;
            }
            taskQueue.add(runnable); // enqueue the task
            // Wakes one waiting worker for the task just added.
            taskQueue.notify();
        }
    }

    /**
     * The code in the Worker's run loop is the main part of the thread pool
     * class. It takes tasks from the queue and runs them in the thread that the
     * worker is running in.
     **/
    private class Worker extends Thread {

        private final int poolId;
        private final int index;
        private final int priority;

        public Worker(int poolId, int index, int priority) {
            // Name example: pool 0, priority 2, slot 1 gives "worker-0-2-1".
            super("worker-" + poolId + "-" + priority + "-" + index);
            this.index = index;
            this.poolId = poolId;
            this.priority = priority;
        }

        @Override
        public void run() {
            try {
                Thread.currentThread().setPriority(priority);
            } catch (Throwable e) {
                RecorderLog.logError("DynamicThreadPool$Worker", e.toString());
                // Logs, then rethrows, which ends this worker.
                throw e;
            }
            while (running) {
                Runnable task = null;
                synchronized (taskQueue) {
                    if (!taskQueue.isEmpty()) {
                        task = taskQueue.poll();
                    } else {
                        if (threadCount > coreSize) {
                            // when there are more than base thread, these
                            // temporary thread will auto-destruction
                            threads[index] = threads[threadCount - 1];
                            threads[threadCount - 1] = null;
                            threadCount--;
                            // Wakes another waiting worker before this one exits.
                            taskQueue.notify();
                            return;
                        }
                        try {
                            // An interrupt only ends the wait, and the loop then checks the queue
                            // again.
                            taskQueue.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                if (task != null) {
                    try {
                        // Task failures are swallowed so one bad task does not end the worker.
                        task.run();
                    } catch (Throwable t) {
                    }
                }
            }
        }
    }
}
