/*
 * Runs Runnables in the background on one shared TaskExecutor, wrapping each in a queue task.
 */
package com.quick.gamebox.utils;

public class BackgroundRunner {


    /**
     * Max 20 workers; this constructor derives 4 core threads (20 / 2 = 10, capped at 4) and
     * thread priority 3.
     */
    static TaskExecutor executor=new TaskExecutor(20,3);

    public static void submit(Runnable r) {
        RunnableTask task = new RunnableTask(r);
        executor.execute(task);
    }

    public static class RunnableTask extends TaskExecutor.QueueTask{

        Runnable task ;

        RunnableTask(Runnable r){
            this.task = r;
        }

        @Override
        public void execute(TaskExecutor.TaskContext context) {
            // Exceptions are printed and swallowed so a failing Runnable does not end the worker's
            // loop.
            try{
                task.run();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
