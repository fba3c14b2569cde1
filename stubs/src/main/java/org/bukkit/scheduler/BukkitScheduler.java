// Stand-in for the server API: tasks run on the one main thread (20 ticks a second) or on other threads.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    /**
     * The plugin argument is ignored in this stub, while Bukkit rejects a null or disabled plugin.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(main.submit(task));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(async.submit(task));
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return new BukkitTask(main.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }
}
