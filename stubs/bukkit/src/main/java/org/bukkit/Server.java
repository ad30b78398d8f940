// Stand-in for a Bukkit server: loads plugins by their plugin.yml, keeps players, routes commands and runs the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final World world = new World("world");
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<Command, JavaPlugin> owners = new HashMap<Command, JavaPlugin>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final CommandSender consoleSender = new CommandSender() {
		public void sendMessage(String message) {
			System.out.println("[console] " + message);
		}

		public boolean hasPermission(String name) {
			return true;
		}
	};

	public Server() {
		// Each new Server replaces the static server here, while Bukkit refuses to set its server
		// a second time.
		Bukkit.server = this;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return consoleSender;
	}

	public void broadcastMessage(String message) {
		System.out.println("[broadcast] " + message);
		for (Player player : players.values()) {
			player.receive(message);
		}
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public Player join(String name) {
		if (!players.containsKey(name)) {
			players.put(name, new Player(name, new Location(world, 0, 64, 0)));
		}
		pluginManager.callEvent(new PlayerJoinEvent(players.get(name)));
		return players.get(name);
	}

	public void respawn(Player player) {
		pluginManager.callEvent(new PlayerRespawnEvent(player));
		player.respawn();
	}

	@SuppressWarnings("unchecked")
	public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
		Map<String, Map<String, List<String>>> declared = (Map<String, Map<String, List<String>>>) description.get("commands");
		for (String name : declared == null ? Collections.<String>emptySet() : declared.keySet()) {
			Command command = new Command(name);
			owners.put(command, plugin);
			commands.put(name, command);
			List<String> aliases = declared.get(name) == null ? null : declared.get(name).get("aliases");
			for (String alias : aliases == null ? Collections.<String>emptyList() : aliases) {
				commands.put(alias, command);
			}
		}
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.replaceFirst("^/", "").trim().split(" +");
		Command command = commands.get(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		// This returns whatever the plugin's onCommand returns, while Bukkit's dispatch returns
		// true whenever it finds the command, whatever the executor returned.
		return owners.get(command).onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	public void shutdown() {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
	}

	private void console(String[] words) {
		Player player = players.get(words.length > 1 ? words[1] : "");
		Player other = players.get(words.length > 2 ? words[2] : "");
		Event event = null;
		switch (words[0]) {
		case "join": join(words[1]); break;
		case "op": player.setOp(true); break;
		case "move": player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]))); break;
		case "give": player.getInventory().addItem(words[2]); break;
		case "cmd": dispatchCommand(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length))); break;
		case "hit": event = new EntityDamageByEntityEvent(player, other); break;
		case "shoot": event = new EntityDamageByEntityEvent(new Arrow(player), other); break;
		case "fall": event = new EntityDamageEvent(player); break;
		case "die": player.setHealth(0); event = new PlayerDeathEvent(player); break;
		case "respawn": respawn(player); break;
		case "drop": event = new PlayerDropItemEvent(player); break;
		case "interact": event = new PlayerInteractEvent(player); break;
		case "tick": scheduler.tick(Long.parseLong(words[1])); break;
		case "status": System.out.println(player); break;
		default: dispatchCommand(consoleSender, String.join(" ", words));
		}
		if (event != null) {
			pluginManager.callEvent(event);
			if (event instanceof EntityDamageEvent && !event.isCancelled()) {
				((Player) ((EntityDamageEvent) event).getEntity()).damage(1);
			}
			System.out.println(words[0] + (event.isCancelled() ? ": cancelled" : ": went through"));
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles();
		for (File jar : jars == null ? new File[0] : jars) {
			if (jar.getName().endsWith(".jar")) {
				server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()), jar.getParentFile());
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			if (!line.trim().isEmpty()) {
				try {
					server.console(line.trim().split(" +"));
				} catch (RuntimeException e) {
					System.out.println("Error: " + e);
				}
			}
		}
		server.shutdown();
	}
}
