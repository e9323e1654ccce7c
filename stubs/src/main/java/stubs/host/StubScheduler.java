/*
 * Stand-in for a Minecraft server's scheduler: NOT the real thing. A "Server thread" ticks 20 times
 * a second and runs sync tasks and jobs handed to it by the host; async tasks run on a cached pool.
 */
package stubs.host;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final Logger LOG = Logger.getLogger("");

    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile Thread mainThread;
    private volatile boolean running;
    private volatile long currentTick;

    /** Starts the main thread; it runs until {@link #stop()}. */
    public synchronized void start() {
        if (mainThread != null) return;
        running = true;
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable job = jobs.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException e) {
                if (!running) break;
            }
            if (running && System.nanoTime() >= next) {
                next += TICK_NANOS;
                if (next < System.nanoTime()) next = System.nanoTime() + TICK_NANOS; // don't catch up after a stall
                tick();
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) {
            if (job instanceof Future<?> f) f.cancel(false);
        }
    }

    private void tick() {
        long now = ++currentTick;
        for (Task t : tasks.values()) {
            if (t.cancelled || t.nextTick > now) continue;
            if (t.period <= 0) tasks.remove(t.id);
            else t.nextTick = now + t.period;
            if (t.sync) {
                t.runLogged();
            } else if (t.busy.compareAndSet(false, true)) {
                try {
                    pool.execute(() -> {
                        try { t.runLogged(); } finally { t.busy.set(false); }
                    });
                } catch (Exception e) {
                    t.busy.set(false); // pool already shut down
                }
            }
        }
    }

    /** Stops the main thread and the async pool, waiting up to about 5 s for each. */
    public void stop() {
        running = false;
        Thread main = mainThread;
        if (main != null && main != Thread.currentThread()) {
            main.interrupt();
            try { main.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        for (Task t : tasks.values()) t.cancel();
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the job on the main thread and waits for it; runs it right here when called on the main
     * thread or while no main thread runs. Answers null when the server stopped before it ran.
     */
    public <T> T callOnMain(Callable<T> job) {
        Thread main = mainThread;
        if (main == null || !running || main == Thread.currentThread()) {
            try { return job.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
        }
        FutureTask<T> f = new FutureTask<>(job);
        jobs.add(f);
        while (true) {
            try {
                return f.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!main.isAlive() && jobs.remove(f)) return null;
            } catch (CancellationException e) {
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /** Runs the job on an async pool thread and waits for it. */
    public <T> T callOnPool(Callable<T> job) {
        try {
            return pool.submit(job).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new RuntimeException(e.getCause());
        }
    }

    private Task schedule(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        if (plugin == null || r == null) throw new IllegalArgumentException("plugin and task must not be null");
        Task t = new Task(ids.incrementAndGet(), plugin, r, sync, period <= 0 ? 0 : period);
        t.nextTick = currentTick + Math.max(1, delay);
        tasks.put(t.id, t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // The returned CompletableFuture is not tied to the scheduled task, so cancelling it does
        // not stop the call from running. In Bukkit, cancelling the future before it runs stops
        // the call.
        CompletableFuture<T> future = new CompletableFuture<>();
        schedule(plugin, () -> {
            try { future.complete(task.call()); } catch (Throwable e) { future.completeExceptionally(e); }
        }, true, 0, 0);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) t.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) if (t.owner == plugin) t.cancel();
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        final AtomicBoolean busy = new AtomicBoolean();
        volatile long nextTick;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void runLogged() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", e);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }
    }
}
