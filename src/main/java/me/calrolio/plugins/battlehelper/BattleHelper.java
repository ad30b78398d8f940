/*
 * Runs a timed battle round: an admin's start command sets the saved plugin.ingame flag,
 * broadcasts a countdown, then teleports every online player to the stored map spawn and starts a
 * grace period whose end sets plugin.pvpphase. Both phase flags live in the plugin config, so
 * handlers reread them on each event and they survive restarts. Two in-memory maps sort players
 * into participants and spectators. Handlers use the flags and maps to block player-versus-player
 * damage before the fight phase and to stop spectators from interacting, dropping items or taking
 * damage.
 */
package me.calrolio.plugins.battlehelper;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BattleHelper extends JavaPlugin implements Listener {
	
	/**
	 * Only key presence matters; values are always stored as null. A player who dies during the
	 * fight phase ends up here, and the interaction, drop, damage and respawn handlers read this
	 * map.
	 */
	public Map<Player, Boolean> Spectators = new HashMap<Player, Boolean>();
	/**
	 * Participants, again keyed by presence with null values; a join while a game runs adds the
	 * player, and a fight-phase death removes them.
	 */
	public Map<Player, Boolean> Player = new HashMap<Player, Boolean>();
	
	/**
	 * Bukkit schedulers count delays in server ticks, at 20 ticks per second, so SECOND * n is n
	 * seconds of delay.
	 */
	private static long SECOND = 20;
	/**
	 * 1200 ticks, the unit for the grace-period reminders.
	 */
	private static long MINUTE = SECOND * 60;
	
	@Override
	public void onDisable() {
		
	}

	@Override
	public void onEnable() {
		// Listeners must be registered before any event reaches the handlers below.
		getServer().getPluginManager().registerEvents(this, this);
		loadConfig();
		System.out.println("-----------------------");
		System.out.println("BattleHelper activated");
		System.out.println("Plugin by ExampleAuthor");
		System.out.println("-----------------------");
		// The phase flags in the config are not reset here, so a round left running keeps
		// plugin.ingame and plugin.pvpphase as saved.
		Spectators.clear();
		Player.clear();
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		final Player p = event.getPlayer();
		// Each join first restores a normal, visible, grounded player; the branches below may then
		// turn the player back into a spectator.
		p.setGameMode(GameMode.ADVENTURE);
		p.setCanPickupItems(true);
		p.removePotionEffect(PotionEffectType.INVISIBILITY);
		p.setAllowFlight(false);
		p.setFlying(false);
		
		// The welcome line is sent one second after joining.
		this.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			public void run() {
				p.sendMessage("" + ChatColor.GOLD + ChatColor.BOLD + "Server Plugin (" + ChatColor.RED + ChatColor.BOLD + "BattleHelper" + ChatColor.GOLD + ChatColor.BOLD + ") by http://author.example/ExampleAuthor");
			}
		}, SECOND);
		
		// With the default false, this branch runs only when plugin.ingame is stored as true, and
		// it records the joiner as a participant.
		if (this.getConfig().getBoolean("plugin.ingame", false)) {
			if (Player.containsKey(p) == false) {
				Player.put(p, null);
				if (Spectators.containsKey(p) == false) {
					Player.put(p, null);
				}
			}
		} else if (this.getConfig().getBoolean("plugin.ingame", true)) {
			if (Player.containsKey(p) == false && Spectators.containsKey(p) == false) {
				Spectators.put(p, null);
				Object spectator_info = this.getConfig().get("messages.spectator_info");
				p.getInventory().clear();
				p.setAllowFlight(true);
				p.setFlying(true);
				p.setCanPickupItems(false);
				// The very long duration keeps the invisibility effect in place for the rest of
				// any realistic session.
				p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 99999999, 1));	
				p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.AQUA + spectator_info);
			}
		} else {
			// Outside a game, a player already in the spectator map gets the spectator state
			// applied again, because the join reset above cleared it.
			if (Spectators.containsKey(p) == true) {
				Object spectator_info = this.getConfig().get("messages.spectator_info");
				p.getInventory().clear();
				p.setAllowFlight(true);
				p.setFlying(true);
				p.setCanPickupItems(false);
				p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 99999999, 1));	
				p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.AQUA + spectator_info);		
			}
		}
	}
	
	@EventHandler
	public void onDeath(PlayerDeathEvent event) {
		// Deaths before the fight phase leave the player's role unchanged; only fight-phase deaths
		// turn the victim into a spectator.
		if (getConfig().getBoolean("plugin.pvpphase") == true) {
			Player p = event.getEntity();
			Object spectator_info = this.getConfig().get("messages.spectator_info");
			Spectators.put(p, null);
			Player.remove(p);
			p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.AQUA + spectator_info);
		}
	}
	
	@EventHandler
	public void onRespawn(PlayerRespawnEvent event) {
		// The spectator state is reapplied one tick after the respawn, once the server has reset the
		// player, so a player who died in the PvP phase comes back flying, invisible and with an
		// empty inventory.
		final Player p = event.getPlayer();
		if (Spectators.containsKey(p) == true) {
			this.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 99999999, 1));
					p.getInventory().clear();
					p.setAllowFlight(true);
					p.setFlying(true);
					p.setCanPickupItems(false);
				}
			}, 1L);
		}
	}
	
	@EventHandler
	public void onBlockBreak(PlayerInteractEvent event) {
		// Despite its name, this handles PlayerInteractEvent, the same event as onInteract, and
		// cancels it for spectators in the same way.
		Player p = event.getPlayer();
		if (Spectators.containsKey(p) == true) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onItemDrop(PlayerDropItemEvent event) {
		// Cancelling the drop keeps the item in the spectator's inventory.
		Player p = event.getPlayer();
		if (Spectators.containsKey(p) == true) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		Player p = event.getPlayer();
		if (Spectators.containsKey(p) == true) {
			event.setCancelled(true);
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Console and command blocks are turned away before the cast below, which would otherwise
		// fail.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "] " + ChatColor.RESET + "Only players can use this command");
			return true;
		}
		Player p = ((Player) sender);
		if (cmd.getName().equalsIgnoreCase("battlehelper")) {	
			if (args.length == 0) {
				p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.AQUA + "Plugin by ExampleAuthor");
				p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.AQUA + "Help with /bh help");
			} else {
				if (args.length == 1) {
					if (args[0].equalsIgnoreCase("setmapspawn")) {
						// A player without bh.admin gets no reply at all.
						if (p.hasPermission("bh.admin")) {
							double pos1x = p.getLocation().getX();
							double pos1y = p.getLocation().getY();
							double pos1z = p.getLocation().getZ();
							// X, Y and Z are stored as doubles; teleportPlayers later casts them
							// back to Double and uses the caller's world, since no world is saved.
							this.getConfig().set("config.mapSpawn.X", pos1x);
							this.getConfig().set("config.mapSpawn.Y", pos1y);
							this.getConfig().set("config.mapSpawn.Z", pos1z);
							this.saveConfig();
							p.sendMessage("Map Spawn set");
						}
					} else if (args[0].equalsIgnoreCase("help")) {
						if (p.hasPermission("bh.admin")) {
							p.sendMessage("Commands:");
							p.sendMessage("/bh setMapSpawn   - Set the Map Spawn");
							p.sendMessage("/bh start - Start the game");
						}					
					} else if (args[0].equalsIgnoreCase("start")) {
						if (p.hasPermission("bh.admin")) {
							// plugin.ingame is set as soon as a start succeeds, so a second start
							// during the countdown is refused here.
							if(this.getConfig().getBoolean("plugin.ingame") == true) {
								p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "] " + ChatColor.RESET + "Game has already started");
							} else {
								// Only X is checked, since setmapspawn always writes all three
								// coordinates together.
								if (this.getConfig().get("config.mapSpawn.X") == null) {
									p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "] " + ChatColor.RESET + "No map Spawn defined. Set it with /bh setmapspawn");	
								} else {
									p.sendMessage(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "] " + ChatColor.RESET + "Game started");
									int startdelay = this.getConfig().getInt("config.startdelay");
									Object started = this.getConfig().get("messages.started");
									Object starting_in = this.getConfig().get("messages.starting_in");
									Object countDownMessage = this.getConfig().get("messages.cdstarted");
									Bukkit.getServer().broadcastMessage("§7[§aCount§cDown§7] §a" + countDownMessage);
									getServer().broadcastMessage("§7[§aCount§cDown§7] §a" + starting_in + " " + startdelay + "§4s");
									// Each reminder is scheduled at (startdelay - n) seconds so it
									// fires n seconds before the start. With the default 60, the
									// 30s, 20s and 10s messages fire at 30, 40 and 50 seconds and
									// the 5s to 1s messages at 55 to 59; a reminder for a step
									// larger than the delay is skipped.
									if (startdelay >= 30) {
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 30s", ChatColor.RED), SECOND * (startdelay - 30));
									}
									
									if (startdelay >= 20) {
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 20s", ChatColor.RED), SECOND * (startdelay - 20));
									}

									if (startdelay >= 10) {
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 10s", ChatColor.RED), SECOND * (startdelay - 10));
									}
								
									if (startdelay >= 5) {
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 5s", ChatColor.RED), SECOND * (startdelay - 5));
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 4s", ChatColor.RED), SECOND * (startdelay - 4));
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 3s", ChatColor.RED), SECOND * (startdelay - 3));
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 2s", ChatColor.RED), SECOND * (startdelay - 2));	
										getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter("§7[§aCount§cDown§7] §a" + starting_in + " 1s", ChatColor.RED), SECOND * (startdelay - 1));	
									}
									
								
									// Saved immediately, so the flag is on disk before the
									// countdown finishes.
									getConfig().set("plugin.ingame", true);							
									saveConfig();					
									// The start message, the grace-period setup and the teleport
									// are all due at the same tick, startdelay seconds from now.
									getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + started, ChatColor.YELLOW), SECOND * startdelay);
									getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
										public void run() {
											gracePeriod();
										}
									}, SECOND * startdelay);
									
									getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
										public void run() {
											// p only supplies the world for the spawn location;
											// every online player is teleported.
											teleportPlayers(p);
										}
									}, SECOND * startdelay);
								}	
							}
						}
					}
				}
				
			}
			
			
		}
		return true;
	}
	
	/**
	 * All delays here count from when this runs, which is the moment the round starts. With the
	 * default 15 minutes, the 10m, 5m, 2m and 1m reminders fire at 5, 10, 13 and 14 minutes, the
	 * 10sek reminder at 890 seconds (17800 ticks), and the end message plus setPVPTrue at 18000
	 * ticks.
	 */
	public void gracePeriod() {
		Object gracemessage = this.getConfig().get("messages.grace_ends");
		Object graceended = this.getConfig().get("messages.graceended");
		int graceperiod = this.getConfig().getInt("config.nopvpphase_in_minutes");
		// The last reminder is counted in seconds, so the minute count is converted once here.
		int gracepsek = graceperiod * 60;
		
		
		// An opening reminder showing the full length goes out one second in.
		getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " " + graceperiod + "m", ChatColor.GOLD), SECOND * 1);
		if (graceperiod >= 10) {
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " 10m", ChatColor.RED), MINUTE * (graceperiod - 10)); 
		}
		
		if (graceperiod >= 5) {
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " 5m", ChatColor.RED), MINUTE * (graceperiod - 5)); 
		}
		
		if (graceperiod >= 2) {
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " 2m", ChatColor.RED), MINUTE * (graceperiod - 2)); 
		}
		
		if (graceperiod >= 1) {
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " 1m", ChatColor.RED), MINUTE * (graceperiod - 1)); 
		}
		
		if (gracepsek >= 10) {
			getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + gracemessage + " 10sek", ChatColor.RED), SECOND * (gracepsek - 10)); 
		}
		
		// With a period of 0, both this message and the flag change below are scheduled with no
		// delay.
		getServer().getScheduler().scheduleSyncDelayedTask(this, new Counter(ChatColor.WHITE + "[" + ChatColor.RED + "BattleHelper" + ChatColor.WHITE + "]" + ChatColor.RESET + graceended, ChatColor.RED), MINUTE * graceperiod);		
		getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			public void run() {
			setPVPTrue();
			}
		}, MINUTE * graceperiod);
		
	}
	
	public void setPVPTrue() {
		// Saving makes the new phase survive a restart, and the damage handlers see it on their
		// next event.
		getConfig().set("plugin.pvpphase", true);
		saveConfig();
	}
	
	public void teleportPlayers(Player p) {
		// The casts require the coordinates to be stored as doubles, as setmapspawn writes them.
		Location loc = new Location(p.getWorld(), (Double) this.getConfig().get("config.mapSpawn.X"), (Double) this.getConfig().get("config.mapSpawn.Y"), (Double) this.getConfig().get("config.mapSpawn.Z"));
		Player players[] = Bukkit.getServer().getOnlinePlayers();
		for (int i = 0; i < players.length; i++) {
			players[i].teleport(loc);
			// Each player starts the round at 20 health with an empty inventory in survival mode,
			// whatever their role or state beforehand.
			players[i].setHealth(20);
			players[i].getInventory().clear();
			players[i].setGameMode(GameMode.SURVIVAL);
		}	
	}
	
	/**
	 * Each addDefault only supplies a value; copyDefaults(true) followed by saveConfig writes any
	 * missing keys into the config file while keeping values it already holds.
	 */
	private void loadConfig() {
		String ingame = "plugin.ingame";
		this.getConfig().addDefault(ingame, false);
		
		String pvpphase = "plugin.pvpphase";
		this.getConfig().addDefault(pvpphase, false);
		
		String notingamepvp = "messages.notingamepvp";
		this.getConfig().addDefault(notingamepvp, "You are not ingame, you can't hurt other players");
		
		String nopvpphase = "messages.nopvpphase";
		this.getConfig().addDefault(nopvpphase, "The grace period did not end, so you can't hurt other players! ");
		
		String countDownMessage = "messages.cdstarted";
		this.getConfig().addDefault(countDownMessage, "The match countdown has started! ");
		
		String startdelay = "config.startdelay";
		// Seconds of countdown before the round starts.
		this.getConfig().addDefault(startdelay, 60);
		
		String starting_in = "messages.starting_in";
		this.getConfig().addDefault(starting_in, "§4This battle starts in:");
		
		String started = "messages.started";
		this.getConfig().addDefault(started, "§4The round has began. Try to find ressources and equip yourself!");
		
		String gracemessage = "messages.grace_ends";
		this.getConfig().addDefault(gracemessage, "§4Time until the Grace-Period ends:");
		
		String graceperiod = "config.nopvpphase_in_minutes";
		// Whole minutes; gracePeriod multiplies this by MINUTE, or by 60 for its seconds-based
		// reminder.
		this.getConfig().addDefault(graceperiod, 15);
		
		String graceended = "messages.graceended";
		this.getConfig().addDefault(graceended, "§4The grace period has ended, you can fight now, good luck!");
		
		String spectator_info = "messages.spectator_info";
		this.getConfig().addDefault(spectator_info, "You are now Spectator. You can fly!");
		
		this.getConfig().options().copyDefaults(true);
		this.saveConfig();
	}
	
	@EventHandler 
	public void onEntityDamage(EntityDamageEvent event) {
		Object notingamepvp = this.getConfig().get("messages.notingamepvp");
		Object nopvpphase = this.getConfig().get("messages.nopvpphase");
		
		Entity entity = event.getEntity();
		if (entity instanceof Player) {
			Player player = (Player) entity;
			// A spectator never takes damage from any cause.
			if (Spectators.containsKey(player) == true) {
				event.setCancelled(true);
			}
			
			if (event instanceof EntityDamageByEntityEvent) {
				EntityDamageByEntityEvent damageCause = (EntityDamageByEntityEvent) event;	
				if (damageCause.getDamager() instanceof Player) {	
					Player damager = (Player) damageCause.getDamager();
					// Player-on-player hits are blocked with a message to the attacker outside a
					// game, and during a game until the grace period ends.
					if (getConfig().getBoolean("plugin.ingame") == false) {
						event.setCancelled(true);
						damager.sendMessage(ChatColor.GOLD + String.valueOf(notingamepvp));
					} else if (getConfig().getBoolean("plugin.pvpphase") == false) {
						event.setCancelled(true);
						damager.sendMessage(ChatColor.GOLD + String.valueOf(nopvpphase));
					}
				}
			}
		}
		
		if (event instanceof EntityDamageByEntityEvent && entity instanceof Player) {
			EntityDamageByEntityEvent ev = (EntityDamageByEntityEvent) event;		
			Entity attacker = ev.getDamager();
			
			// The map lookup accepts any Entity; a damager that is a spectator can never hurt a
			// player.
			if (Spectators.containsKey(attacker) == true) {
				event.setCancelled(true);
			}
			
			if (attacker instanceof Player) {
				if (getConfig().getBoolean("plugin.ingame") == false) {
					event.setCancelled(true);
				} else if (getConfig().getBoolean("plugin.pvpphase") == false) {
					event.setCancelled(true);					
				}
			}
		}
		
		// Applies the same player-versus-player rule again, this time without a message.
		if (event.getEntity() instanceof Player && event instanceof EntityDamageByEntityEvent){
			if ( ((EntityDamageByEntityEvent) event).getDamager() instanceof Player) {
				if (getConfig().getBoolean("plugin.ingame") == false) {
					event.setCancelled(true);
				} else if (getConfig().getBoolean("plugin.pvpphase") == false) {
					event.setCancelled(true);
				}
			}
		}	
	}
	
	
	@EventHandler
	public void onArrowShot(EntityDamageByEntityEvent event) {
		Object notingamepvp = this.getConfig().get("messages.notingamepvp");
		Object nopvpphase = this.getConfig().get("messages.nopvpphase");
		if (event.getDamager() instanceof Arrow) {
			Arrow arrow = (Arrow) event.getDamager();
			if (arrow.getShooter() instanceof Player) {
				Player damager = (Player) arrow.getShooter();
				Entity entity = event.getEntity();
				if (entity instanceof Player) {
					if (getConfig().getBoolean("plugin.ingame") == false) {
						event.setCancelled(true);
						damager.sendMessage(ChatColor.GOLD + String.valueOf(notingamepvp));
					} else if (getConfig().getBoolean("plugin.pvpphase") == false) {
						event.setCancelled(true);	
						damager.sendMessage(ChatColor.GOLD + String.valueOf(nopvpphase));
					}
				}
			}
		}
	}
}
