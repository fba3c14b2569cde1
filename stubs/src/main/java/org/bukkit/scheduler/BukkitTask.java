// Stand-in for the server API.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public record BukkitTask(Future<?> future) {
    public void cancel() {
        future.cancel(false);
    }
}
