// Stand-in for the Bukkit API's chat colour codes.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), BOLD('l'), RED('c'), WHITE('f'), AQUA('b'), RESET('r'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
