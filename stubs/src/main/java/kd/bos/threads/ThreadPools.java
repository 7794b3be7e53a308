package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the platform's thread pools: a cached pool whose threads carry the pool's name.
 */
public class ThreadPools {
    public static ExecutorService newCachedExecutorService(String name, int coreThreads, int maxThreads) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(coreThreads, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
    }
}
