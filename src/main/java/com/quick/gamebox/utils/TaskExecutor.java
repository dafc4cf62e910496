/*
 * Runs QueueTask objects on a ThreadPoolExecutor with a cap on worker count. execute() queues a
 * task and schedule() starts Worker runnables while fewer than maxPoolSize are active and tasks
 * are pending; each worker takes tasks one by one until none are left, then reports back through
 * onWorkerFinished. Queue and counters are guarded by the instance lock. After a task runs,
 * recyclable tasks get onDiscard posted through ThreadUtils, and when the last worker exits
 * drainTask reschedules so newly queued tasks still run.
 */
package com.quick.gamebox.utils;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    public interface TaskContext{}

    /**
     * Subclasses implement execute; onFinish runs on the worker thread right after it, and when
     * isRecyclable returns true, the default, onDiscard runs later from a post to ThreadUtils.
     */
    public static abstract class QueueTask {
        public abstract void execute(TaskContext context);
        public void onFinish(){}
        public void onDiscard(){}
        public boolean isRecyclable(){
            return true;
        }
    }

    /**
     * 线程池最大线程数
     */
    private int maxPoolSize;

    /**
     * 线程池
     */
    ThreadPoolExecutor executor;
    /**
     * 任务队列缓存
     */
    private LinkedList<LinkedList<QueueTask>> taskGroups = new LinkedList<>();

    /**
     * 线程池活跃任务数
     */
    private int activeWorkers = 0;

    /**
     * Tasks queued but not yet taken; raised in execute and lowered in takeTask, both under the
     * instance lock.
     */
    private int pendingTasks = 0;
    private boolean shutdown = false;
    private ObjectPool<Worker> workerPool = new ObjectPool<>(3);

    ObjectPool<PooledTask> runnablePool = new ObjectPool<>(3);

    /**
     * One empty context object handed to every task.
     */
    private TaskContext taskContext = new TaskContext(){};

    /**
     * A SynchronousQueue holds nothing, so ThreadPoolExecutor hands each Worker straight to a
     * thread and rejects it when all maxPoolSize threads are busy.
     */
    BlockingQueue<Runnable> workQueue ;

    public TaskExecutor(int maxPoolSize, int priority) {
        // 核心线程数取最大线程数的一半，限制在1到4之间
        int corePoolSize = maxPoolSize / 2;
        // Example: 20 gives 10, capped to 4; 1 gives 0, raised to 1.
        if(corePoolSize<1){
            corePoolSize=1;
        }else if(corePoolSize>4){
            corePoolSize=4;
        }
        init(corePoolSize,maxPoolSize,priority);
    }
    public TaskExecutor(int corePoolSize, int maxPoolSize, int priority) {
        init(corePoolSize,maxPoolSize,priority);
    }

    public TaskExecutor(){
        // Core size 0, one max thread per available processor, priority 3.
        this(0,Runtime.getRuntime().availableProcessors(),3);
    }

    void init(int corePoolSize, int maxPoolSize, int priority){
        this.maxPoolSize=maxPoolSize;
        taskGroups.add(new LinkedList<QueueTask>());
        workQueue = new SynchronousQueue<>();
        // Threads above the core size exit after 60 idle seconds. ThreadPoolExecutor throws
        // IllegalArgumentException when maxPoolSize is 0 or below or smaller than the core size.
        executor=new ThreadPoolExecutor(corePoolSize,this.maxPoolSize,60, TimeUnit.SECONDS,workQueue,new ThreadPriorityFactory(priority));
    }

    /**
     * The lock covers only queueing; schedule takes it again to start workers.
     */
    public void execute(QueueTask task) {
        synchronized (this){
            LinkedList<QueueTask> group = taskGroups.getLast();
            group.add(task);
            pendingTasks++;
        }
        schedule();
    }

    /**
     * Callers must hold the instance lock. Takes from the last group, removes an emptied group
     * while more than one exists, and recurses into the new last group when the current one is
     * already empty; null means nothing is queued.
     */
    private QueueTask pollTask(){
        LinkedList<QueueTask> group = taskGroups.getLast();
        QueueTask task = group.poll();
        if(task!=null){
            if(group.isEmpty() && taskGroups.size()>1){
                taskGroups.remove(group);
            }
            return task;
        }
        if(taskGroups.size()>1){
            taskGroups.remove(group);
            return pollTask();
        }
        return null;
    }

    private QueueTask takeTask(){
        synchronized (this){
            QueueTask ret = pollTask();
            if(ret!=null){
                pendingTasks--;
            }
            return ret;
        }
    }

    private synchronized void schedule(){
        startWorkers();
    }

    private Worker obtainWorker(){
        Worker ret = workerPool.acquire();
        if(ret==null){
            ret=new Worker();
        }
        return ret;
    }

    /**
     * Undoes one active count and returns the worker to the pool; an out-of-range count is reset
     * to 0. When the count reaches 0, drainTask is posted so tasks queued while the last workers
     * were exiting still get a worker.
     */
    private synchronized void onWorkerFinished(Worker w){
        activeWorkers--;
        workerPool.release(w);
        if(activeWorkers<0 || activeWorkers>=maxPoolSize){
            activeWorkers=0;
        }
        if(activeWorkers==0){
            ThreadUtils.getInstance().post(drainTask);
        }
    }

    private synchronized void startWorkers(){
        // Each pass counts a worker as active before submitting it; a rejected submit is rolled
        // back through onWorkerFinished.
        while (activeWorkers<maxPoolSize && pendingTasks>0){
            activeWorkers++;
            Worker w = null;
            try{
                w = obtainWorker();
                executor.execute(w);
            }catch(RejectedExecutionException e){
                onWorkerFinished(w);
            }
        }
    }

    Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            schedule();
        }
    };

    private class Worker implements Runnable{

        @Override
        public void run() {
            Thread.currentThread().setName("TaskQueue");
            try{
                // Loops until takeTask returns null, so one worker can run many tasks in turn.
                while (!shutdown){
                    QueueTask next  = takeTask();
                    if(next==null){
                        break;
                    }else{
                        next.execute(taskContext);

                        if(next.isRecyclable()){
                            PooledTask pooledTask = obtainPooledTask();
                            if(pooledTask!=null){
                                pooledTask.task=next;
                                ThreadUtils.getInstance().post(pooledTask);
                            }
                        }
                        next.onFinish();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }catch(Error e){
                e.printStackTrace();
            }
            onWorkerFinished(Worker.this);
        }
    }

    /**
     * Reuses a PooledTask from runnablePool when one is available, otherwise makes a new one.
     */
    private PooledTask obtainPooledTask(){
        if(runnablePool==null){
            return null;
        }

        PooledTask ret = runnablePool.acquire();
        if(ret==null){
            ret=new PooledTask();
        }
        return ret;
    }

    private class PooledTask implements Runnable{

        QueueTask task;

        @Override
        public void run() {
            // Clears the task and returns this wrapper to the pool after onDiscard, so it can
            // carry the next finished task.
            task.onDiscard();
            task=null;
            runnablePool.release(this);
        }
    }

    static final class ThreadPriorityFactory implements ThreadFactory{

        int priority;

        ThreadPriorityFactory(int priority){
            this.priority=priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread th = new Thread(r);
            // Thread.setPriority accepts 1 to 10 and throws IllegalArgumentException otherwise; 3
            // is below the normal priority of 5.
            th.setPriority(priority);
            return th;
        }
    }
}
