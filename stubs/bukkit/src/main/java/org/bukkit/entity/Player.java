// Stand-in for a Bukkit player: the state the plugin changes, and the messages it was sent.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
	private final String name;
	private final List<String> messages = new ArrayList<String>();
	private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<PotionEffectType, PotionEffect>();
	private final PlayerInventory inventory = new PlayerInventory();
	private Location location;
	private GameMode gameMode = GameMode.SURVIVAL;
	private boolean op, allowFlight, flying, canPickupItems = true;
	private double health = 20;

	public Player(String name, Location location) {
		this.name = name;
		this.location = location;
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
		receive(message);
	}

	public void receive(String message) {
		messages.add(message);
	}

	public List<String> getMessages() {
		return messages;
	}

	public boolean hasPermission(String permission) {
		// Any permission follows op alone; Bukkit also grants everyone the permissions whose
		// declared default is true.
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public boolean teleport(Location location) {
		this.location = location;
		return true;
	}

	public void setHealth(double health) {
		this.health = health;
	}

	public void damage(double amount) {
		// Health only goes down here, even below zero; Bukkit's damage goes through the damage
		// event and can kill.
		health -= amount;
	}

	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public void setCanPickupItems(boolean pickup) {
		canPickupItems = pickup;
	}

	public void setAllowFlight(boolean flight) {
		allowFlight = flight;
	}

	public void setFlying(boolean value) {
		flying = value;
	}

	public boolean addPotionEffect(PotionEffect effect) {
		// An effect of the same type is kept, not replaced; one of 0 ticks ends at once.
		if (effects.containsKey(effect.getType())) {
			return false;
		}
		if (effect.getDuration() > 0) {
			effects.put(effect.getType(), effect);
		}
		return true;
	}

	public void removePotionEffect(PotionEffectType type) {
		effects.remove(type);
	}

	// The server makes the player anew: full health, no effects, no flight.
	public void respawn() {
		health = 20;
		effects.clear();
		allowFlight = flying = false;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	@Override
	public String toString() {
		return name + ": " + gameMode + " flight=" + allowFlight + " flying=" + flying + " pickup=" + canPickupItems
				+ " health=" + health + " at " + location + " effects=" + effects.values() + " inventory=" + inventory;
	}
}
