// Stand-in for a Bukkit player's inventory: a list of item names.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
	private final List<String> items = new ArrayList<String>();

	public void addItem(String item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
