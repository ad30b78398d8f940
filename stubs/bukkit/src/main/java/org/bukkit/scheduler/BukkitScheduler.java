// Stand-in for the Bukkit scheduler: a clock in ticks that runs each task when its delay has passed.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final Map<Long, List<Runnable>> tasks = new HashMap<Long, List<Runnable>>();
	private long now;
	private int lastId;

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		long due = now + Math.max(delay, 1);
		if (!tasks.containsKey(due)) {
			tasks.put(due, new ArrayList<Runnable>());
		}
		tasks.get(due).add(task);
		return ++lastId;
	}

	public void tick(long ticks) {
		for (long end = now + ticks; now < end;) {
			List<Runnable> due = tasks.remove(++now);
			if (due != null) {
				System.out.println("-- tick " + now);
				for (Runnable task : due) {
					task.run();
				}
			}
		}
	}
}
