package me.calrolio.plugins.battlehelper;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * A scheduled countdown step: when it runs, it broadcasts the message in its colour.
 */
public class Counter implements Runnable {
	
	private String message;
	private ChatColor color;
	
	public Counter(String message, ChatColor color) {
		this.message = message;
		this.color = color;
	}
	
	public void run() {
		Bukkit.getServer().broadcastMessage(color + message);
	}
}
