package async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on background threads named after the pool, e.g. "api_request_pool-1". Threads are
 * made as tasks need them and reused once idle.
 */
public class ThreadPool {

    private ExecutorService executor;

    public ThreadPool(final String name) {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, name + "-" + count.incrementAndGet());
            }
        });
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
