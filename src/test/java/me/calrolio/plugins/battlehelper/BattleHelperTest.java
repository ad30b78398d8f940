/*
 * Drives the BattleHelper plugin through the org.bukkit Server class. Each test starts a fresh
 * Server, loads the plugin from the test class path into a temporary folder, and joins alice (op)
 * and bob (not op). Time moves only through tick, which advances the scheduler and the local now
 * counter together, so at can check that a broadcast lands on an exact tick. Events go through the
 * plugin manager and are judged by their cancelled flag, and saved rereads config.yml to check
 * what the plugin wrote to disk. A restart builds a new Server on the same folder, so only what is
 * on disk carries over.
 */
package me.calrolio.plugins.battlehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BattleHelperTest {
	
	private static final String PREFIX = "§f[§cBattleHelper§f] §r";
	/**
	 * Expected toString of a player in the round: the map spawn 10, 70, -5 that startGame saves,
	 * full health, no effects and an empty inventory.
	 */
	private static final String PLAYING = "SURVIVAL flight=false flying=false pickup=true health=20.0 at world 10.0 70.0 -5.0 effects=[] inventory=[]";
	/**
	 * Spectator state with the game mode left out, because it differs: ADVENTURE after a join,
	 * SURVIVAL after a respawn. %s is the location.
	 */
	private static final String SPECTATOR = "flight=true flying=true pickup=false health=20.0 at world %s effects=[INVISIBILITY 99999999 1] inventory=[]";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File configFile;
	private Server server;
	private BattleHelper plugin;
	private Player alice;
	private Player bob;
	/**
	 * Mirrors the scheduler's clock, which starts at zero with every new Server, so startServer
	 * resets it.
	 */
	private long now;
	
	@Before
	public void startServer() throws Exception {
		// loadPlugin names the data folder after the name in plugin.yml, so the plugin's config
		// ends up at this path under the temporary root.
		configFile = new File(folder.getRoot(), "BattleHelper/config.yml");
		server = new Server();
		plugin = (BattleHelper) server.loadPlugin(getClass().getClassLoader(), folder.getRoot());
		alice = server.join("alice");
		// Only alice passes hasPermission, which is how the tests split admin commands from plain
		// players.
		alice.setOp(true);
		bob = server.join("bob");
		now = 0;
	}
	
	private void restartWith(String configYml) throws Exception {
		// FileOutputStream needs the BattleHelper folder to exist, which relies on the enable in
		// @Before having already written config.yml. The new file then replaces the saved state
		// before the restart.
		try (FileOutputStream out = new FileOutputStream(configFile)) {
			out.write(configYml.getBytes("UTF-8"));
		}
		startServer();
	}
	
	/**
	 * A new configuration read from disk, so it shows what the plugin saved, not what it holds in
	 * memory.
	 */
	private Object saved(String path) {
		FileConfiguration file = new FileConfiguration();
		file.load(configFile);
		return file.get(path);
	}
	
	private String last(Player player) {
		List<String> messages = player.getMessages();
		// Gives an empty string when there are no messages, so the endsWith checks in at fail
		// instead of throwing.
		return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
	}
	
	private void tick(long ticks) {
		server.getScheduler().tick(ticks);
		now += ticks;
	}
	
	// Runs the clock to the tick: bob's last message ends with the text then, not the tick before.
	private void at(long tick, String text) {
		// The target must be later than now; for example, with now 1200, at(1220, …) ticks 19 and
		// checks, then ticks 1 and checks again.
		tick(tick - 1 - now);
		assertFalse(last(bob).endsWith(text));
		tick(1);
		assertTrue(last(bob), last(bob).endsWith(text));
	}
	
	private boolean cancelled(Event event) {
		server.getPluginManager().callEvent(event);
		return event.isCancelled();
	}
	
	private boolean hit(Entity damager, Player victim) {
		return cancelled(new EntityDamageByEntityEvent(damager, victim));
	}
	
	/**
	 * Moving alice first makes setmapspawn save 10, 70, -5, the position PLAYING expects after the
	 * teleport.
	 */
	private void startGame() {
		alice.teleport(new Location(alice.getWorld(), 10, 70, -5));
		server.dispatchCommand(alice, "/bh setmapspawn");
		server.dispatchCommand(alice, "/bh start");
	}
	
	private void startPvp() {
		startGame();
		// The default startdelay of 60 s is 1200 ticks, and the 15-minute grace period is 18000
		// ticks, so PvP opens at tick 19200.
		tick(1200 + 18000);
	}
	
	@Test
	public void enableWritesAllDefaults() throws Exception {
		// Fifteen lines: every default is written out on the first enable.
		assertEquals(15, Files.readAllLines(configFile.toPath()).size());
		assertEquals(false, saved("plugin.pvpphase"));
		assertEquals(60, saved("config.startdelay"));
		assertEquals(15, saved("config.nopvpphase_in_minutes"));
		assertEquals("You are now Spectator. You can fly!", saved("messages.spectator_info"));
	}
	
	@Test
	public void joinResetsPlayerAndWelcomesAfterOneSecond() {
		bob.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 99999999, 1));
		server.join("bob");
		// substring(9) drops "SURVIVAL ", because a join sets ADVENTURE; it also removes the
		// invisibility and moves bob to the join spawn 0, 64, 0.
		assertEquals("bob: ADVENTURE " + PLAYING.substring(9).replace("10.0 70.0 -5.0", "0.0 64.0 0.0"), bob.toString());
		// 20 ticks make the one-second delay of the welcome.
		at(20, "§6§lServer Plugin (§c§lBattleHelper§6§l) by http://author.example/ExampleAuthor");
		startGame();
		assertFalse(plugin.Player.containsKey(bob));
		// Only a player joining after the start goes into plugin.Player; bob joined before it.
		assertTrue(plugin.Player.containsKey(server.join("carol")));
	}
	
	@Test
	public void knownSpectatorGetsSpectatorStateOnJoin() throws Exception {
		// With pvpphase already true on disk, bob's death counts as a PvP death without running a
		// game.
		restartWith("plugin:\n  pvpphase: true\n");
		server.getPluginManager().callEvent(new PlayerDeathEvent(bob));
		server.join("bob");
		assertEquals("bob: ADVENTURE " + String.format(SPECTATOR, "0.0 64.0 0.0"), bob.toString());
		assertEquals("§f[§cBattleHelper§f]§bYou are now Spectator. You can fly!", last(bob));
	}
	
	@Test
	public void bareCommandNamesAuthorForAnyone() {
		server.dispatchCommand(bob, "/bh");
		assertEquals("[§f[§cBattleHelper§f]§bPlugin by ExampleAuthor, §f[§cBattleHelper§f]§bHelp with /bh help]", bob.getMessages().toString());
		// The console sends the command without a slash and still gets true back.
		assertTrue(server.dispatchCommand(server.getConsoleSender(), "bh"));
	}
	
	@Test
	public void helpOnlyForAdmins() {
		server.dispatchCommand(bob, "/battlehelper help");
		assertTrue(bob.getMessages().isEmpty());
		server.dispatchCommand(alice, "/bh help");
		assertEquals("[Commands:, /bh setMapSpawn   - Set the Map Spawn, /bh start - Start the game]", alice.getMessages().toString());
	}
	
	@Test
	public void setMapSpawnSavesSenderPosition() {
		startGame();
		assertEquals("Map Spawn set", alice.getMessages().get(0));
		assertEquals(10.0, saved("config.mapSpawn.X"));
		assertEquals(70.0, saved("config.mapSpawn.Y"));
		assertEquals(-5.0, saved("config.mapSpawn.Z"));
	}
	
	@Test
	public void startCountsDownThenTeleportsEveryone() {
		bob.getInventory().addItem("sword");
		bob.damage(5);
		startGame();
		assertEquals(PREFIX + "Game started", alice.getMessages().get(1));
		// Both countdown lines arrive at once, at tick 0; the later marks come from scheduled
		// tasks.
		assertEquals("[§7[§aCount§cDown§7] §aThe match countdown has started! , §7[§aCount§cDown§7] §a§4This battle starts in: 60§4s]", bob.getMessages().toString());
		assertEquals(true, saved("plugin.ingame"));
		for (int mark : new int[] {30, 20, 10, 5, 4, 3, 2, 1}) {
			// Each mark falls at 1200 − 20 × mark; for example, 30 s is tick 600 and 1 s is tick
			// 1180.
			at(1200 - 20 * mark, "§c§7[§aCount§cDown§7] §a§4This battle starts in: " + mark + "s");
		}
		// Until tick 1200, bob keeps the ADVENTURE mode from his join.
		assertTrue(bob.toString().startsWith("bob: ADVENTURE"));
		at(1200, "§e§f[§cBattleHelper§f]§r§4The round has began. Try to find ressources and equip yourself!");
		assertEquals("bob: " + PLAYING, bob.toString());
		assertEquals("alice: " + PLAYING, alice.toString());
	}
	
	@Test
	public void gracePeriodWarnsThenOpensPvp() {
		startGame();
		tick(1200);
		// The grace warnings count from the round start at 1200: 15m one second later (1220), 10m
		// at +6000, 5m at +12000, 2m at +15600, 1m at +16800 and 10 s at 19000, which is 200 ticks
		// before 19200.
		at(1220, "§6§f[§cBattleHelper§f]§r§4Time until the Grace-Period ends: 15m");
		at(7200, "§c§f[§cBattleHelper§f]§r§4Time until the Grace-Period ends: 10m");
		at(13200, "ends: 5m");
		at(16800, "ends: 2m");
		at(18000, "ends: 1m");
		at(19000, "ends: 10sek");
		// This brings the clock to tick 19199, so the saved flag is still false one tick before
		// the end.
		tick(199);
		assertEquals(false, saved("plugin.pvpphase"));
		at(19200, "§c§f[§cBattleHelper§f]§r§4The grace period has ended, you can fight now, good luck!");
		assertEquals(true, saved("plugin.pvpphase"));
	}
	
	@Test
	public void pvpIsRefusedUntilTheGracePeriodEnds() {
		// The first message comes before any game and the second once the game has started. At the
		// end of the loop, startGame has run twice, and the second call only finds the game
		// already started.
		String[] told = {"§6You are not ingame, you can't hurt other players", "§6The grace period did not end, so you can't hurt other players! "};
		for (String message : told) {
			assertTrue(hit(alice, bob));
			assertTrue(hit(new Arrow(alice), bob));
			assertEquals("[" + message + ", " + message + "]", alice.getMessages().toString());
			assertFalse(cancelled(new EntityDamageEvent(bob)));
			startGame();
			alice.getMessages().clear();
		}
		// The game started at tick 0, so this reaches the PvP start at tick 19200.
		tick(1200 + 18000);
		alice.getMessages().clear();
		assertFalse(hit(alice, bob));
		assertFalse(hit(new Arrow(alice), bob));
		assertTrue(alice.getMessages().isEmpty());
	}
	
	@Test
	public void deathInPvpMakesSpectatorOnRespawn() {
		startPvp();
		server.getPluginManager().callEvent(new PlayerDeathEvent(bob));
		assertEquals("§f[§cBattleHelper§f]§bYou are now Spectator. You can fly!", last(bob));
		bob.getInventory().addItem("bow");
		server.respawn(bob);
		// The spectator state appears one tick after the respawn, not at once; the bow is gone by
		// then and bob stands at the map spawn.
		tick(1);
		assertEquals("bob: SURVIVAL " + String.format(SPECTATOR, "10.0 70.0 -5.0"), bob.toString());
	}
	
	@Test
	public void deathBeforePvpChangesNothing() {
		startGame();
		tick(1200);
		server.getPluginManager().callEvent(new PlayerDeathEvent(bob));
		server.respawn(bob);
		// A death before tick 19200 leaves bob a normal player after he respawns.
		assertEquals("bob: " + PLAYING, bob.toString());
		assertFalse(cancelled(new PlayerDropItemEvent(bob)));
	}
	
	@Test
	public void spectatorsCanNeitherHurtNorBeHurtNorAct() {
		startPvp();
		server.getPluginManager().callEvent(new PlayerDeathEvent(bob));
		assertTrue(hit(alice, bob));
		assertTrue(hit(bob, alice));
		assertTrue(cancelled(new EntityDamageEvent(bob)));
		assertTrue(cancelled(new PlayerDropItemEvent(bob)));
		assertTrue(cancelled(new PlayerInteractEvent(bob)));
		assertFalse(cancelled(new PlayerInteractEvent(alice)));
	}
	
	@Test
	public void startChecksSpawnStateAndPermission() {
		server.dispatchCommand(alice, "/bh start");
		assertEquals(PREFIX + "No map Spawn defined. Set it with /bh setmapspawn", last(alice));
		startGame();
		server.dispatchCommand(bob, "/bh start");
		// Bob's only messages are the two countdown broadcasts, so a start from a non-op adds
		// nothing.
		assertEquals(2, bob.getMessages().size());
		server.dispatchCommand(alice, "/bh start");
		assertEquals(PREFIX + "Game has already started", last(alice));
	}
	
	@Test
	public void shortStartDelayOnlyAnnouncesTheStart() throws Exception {
		// A startdelay of 3 puts the round start at tick 60 (3 × 20).
		restartWith("config:\n  startdelay: 3\n");
		startGame();
		tick(59);
		assertEquals(3, bob.getMessages().size());
		at(60, "The round has began. Try to find ressources and equip yourself!");
	}
	
	@Test
	public void restartKeepsGameStateAndSpawn() throws Exception {
		startPvp();
		// This restarts without writing a config, so the flags the plugin saved during the game
		// must survive the reload.
		startServer();
		assertEquals(true, saved("plugin.ingame"));
		assertEquals(true, saved("plugin.pvpphase"));
		assertEquals(10.0, saved("config.mapSpawn.X"));
		server.dispatchCommand(alice, "/bh start");
		assertEquals(PREFIX + "Game has already started", last(alice));
		assertFalse(hit(bob, alice));
	}
}
