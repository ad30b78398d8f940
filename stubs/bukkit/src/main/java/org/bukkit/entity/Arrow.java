// Stand-in for the Bukkit API's arrow, which knows who shot it.
package org.bukkit.entity;

public class Arrow extends Entity {
	private final Entity shooter;

	public Arrow(Entity shooter) {
		this.shooter = shooter;
	}

	public Entity getShooter() {
		return shooter;
	}
}
