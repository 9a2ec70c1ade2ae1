/*
 * Lets callers run work off the main thread without writing an AsyncTask. runAsyncWithCallback
 * runs a Runnable and then an optional callback. ProcessTask carries one input object into process
 * on a worker thread and hands the result to onResult.
 */
package app.async;

import android.os.AsyncTask;
import android.os.Looper;

/**
 * 异步处理工具，主要是快速使用异步任务，不用显示的用AsyncTask
 */
public class AsyncUtils {

    public static void runAsync(final Runnable task) {
        runAsyncWithCallback(task, null);
    }

    /**
     * With a null task, the callback still runs, synchronously, on the calling thread. From a
     * non-main thread, both run inline in order, so the callback sees the task finished. From the
     * main thread, the task goes to an AsyncTask and the callback runs from onPostExecute, which
     * AsyncTask posts back to the main thread.
     */
    public static void runAsyncWithCallback(final Runnable task, final Runnable callback) {
        if (task == null) {
            if(callback != null) {
                callback.run();
            }
            return;
        }

        // 相对耗时的任务，不要在主线程上执行，避免ANR
        if(Looper.myLooper() != Looper.getMainLooper()) {
            task.run();
            if(callback != null) {
                callback.run();
            }
            return;
        }
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                task.run();
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                if(callback != null) {
                    callback.run();
                }
            }
        }.execute();
    }

    /**
     * 启动一个忽略进度的异步任务
     * @param task 要执行的任务
     */
    public static void execute(ProcessTask task) {
        // The task's constructor already holds the input, so start needs no argument.
        task.start();
    }
    /**
     * 忽略进度的异步任务，启动简单使用
     */
    public static abstract class ProcessTask<Input, Output> extends AsyncTask<Input, Object, Output> {


        private Input input;

        public ProcessTask(Input obj) {
            this.input = obj;
        }

        @Override
        protected final Output doInBackground(Input... params) {

            // params holds exactly the one input that start passes to execute, so params[0] is
            // that constructor argument.
            return process(params[0]);
        }

        @Override
        protected final void onPostExecute(Output result) {
            onResult(result);
        }

        public void start() {
            execute(input);
        }

        protected abstract Output process(Input s);

        protected abstract void onResult(Output result);
    }
}
