/*
 * Exercises the plug-in end to end on the test server. Each test gets a new Server with the worlds
 * World and Nether, may write a config.yml into a temporary plugins folder, and loads Main. It
 * then places blocks, advances the tick scheduler, and fires break, flow, physics and weather
 * events. Assertions read back block types and data, the items each world dropped, falling blocks,
 * the registered recipes, the plug-in's killTorches and killPumpkins collections, and the config
 * the plug-in saved. The helpers keep each placed block on its own x column over a stone floor at
 * y 0, so a sky check at one column never sees another.
 */
package AlsaVik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class MainTest
{

  /**
   * Gives each test a new empty root that serves as the plugins folder; start and savedConfig
   * expect the plug-in's data folder to be its AlsaVik subfolder.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Made new for each test; its constructor also registers it with Bukkit, which is how
   * World.setStorm reaches the plug-in's listeners.
   */
  private Server server;
  private World world;
  /**
   * Named Nether while the default worlds list says nether; Server.getWorld ignores case, so that
   * name still finds it.
   */
  private World nether;
  /**
   * Set by start or by a direct loadPlugin call; tests read its killTorches and killPumpkins
   * collections of tracked blocks.
   */
  private Main plugin;

  @Before
  public void createServer()
  {
    server = new Server();
    world = server.createWorld("World");
    nether = server.createWorld("Nether");
  }

  /**
   * Writes the given YAML as UTF-8 to AlsaVik/config.yml before loading, so the plug-in reads it
   * when enabled. TemporaryFolder.newFolder fails if the folder already exists, so call this at
   * most once per test.
   */
  private void start(String config) throws Exception
  {
    File data = folder.newFolder("AlsaVik");
    Files.write(new File(data, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
    plugin = (Main) server.loadPlugin(folder.getRoot());
  }

  /**
   * Parses the saved file with SnakeYAML, so numbers come back as Integer and names as String, and
   * assertions compare 15 rather than a string.
   */
  private Map<String, Object> savedConfig() throws Exception
  {
    try (Reader reader = Files.newBufferedReader(folder.getRoot().toPath().resolve("AlsaVik/config.yml")))
    {
      return new Yaml().load(reader);
    }
  }

  /**
   * The floor at y 0 holds the block up, and the hand's type is set before the event fires.
   * Example: once stone is put at (1, 3, 0), the highest solid y at x 1 is 4, above a torch at y
   * 1, so that torch counts as sheltered. Without that stone the highest y is 1, because torches
   * let light through, so the torch counts as open.
   */
  private Block place(World in, int x, ItemStack hand)
  {
    in.getBlockAt(x, 0, 0).setType(Material.STONE);
    Block block = in.getBlockAt(x, 1, 0);
    block.setType(hand.getType());
    server.callEvent(new BlockPlaceEvent(block, hand));
    return block;
  }

  /**
   * Index 0 is the torch recipe and index 1 the pumpkin recipe, the order
   * recipesMakeNamedEnchantedTorchesAndLantern checks. The result is returned as the recipe holds
   * it, so a strong torch hand has amount 4.
   */
  private ItemStack strong(int recipe)
  {
    return server.recipes.get(recipe).getResult();
  }

  /**
   * One run is 20 ticks, so runs(16) advances 320 ticks; the assertions below count the config's
   * delays in these runs.
   */
  private void runs(int runs)
  {
    server.tick(20 * runs);
  }

  /**
   * Collects types in drop order; counts matter, so two sticks show up as two entries.
   */
  private List<Material> dropped(World in)
  {
    List<Material> types = new ArrayList<>();
    in.droppedItems.forEach((item) -> types.add(item.getType()));
    return types;
  }

  /**
   * A strong item is recognised by its display name and the DURABILITY enchantment; the
   * enchantment level is not checked.
   */
  private static void assertStrong(ItemStack item, Material type, String name)
  {
    assertEquals(type, item.getType());
    assertEquals(name, item.getItemMeta().getDisplayName());
    assertTrue(item.getEnchantments().containsKey(Enchantment.DURABILITY));
  }

  /**
   * No config is written, so loadConfiguration finds no file and the plug-in must fill in and save
   * every default.
   */
  @Test
  public void firstStartWritesEveryDefault() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    // Map equality ignores key order, so only keys, nesting and values must match the saved file.
    assertEquals(new Yaml().load("{enable: true, poor-torch: {drop-material: STICK, rain-drop: true, drop-delay: 15},"
            + " strong-torch: {craft-material: GLOWSTONE_DUST, craft-amount: 4, torch-fall: true, water-drop: false,"
            + " water-fix: true, name: §6Светофакел}, gyper-pumpkin: {enable: true, craft-material: GOLD_INGOT,"
            + " name: §bСверхтыква, fade-delay: 35}, worlds: [world, nether]}"), savedConfig());
  }

  @Test
  public void settingsKeepValuesRestoreWrongTypesAndSkipUnlistedWorlds() throws Exception
  {
    // Worked case: AIR is a real material and is kept. soon is not an Integer, so it becomes 15. A
    // strong-torch value of 3 is not a section, so it is rebuilt with defaults such as
    // craft-amount 4. The worlds list stays [world].
    start("poor-torch:\n  drop-material: AIR\n  drop-delay: soon\nstrong-torch: 3\nworlds: [world]\n");
    Map<String, Object> saved = savedConfig();
    assertEquals("AIR", ((Map<?, ?>) saved.get("poor-torch")).get("drop-material"));
    assertEquals(15, ((Map<?, ?>) saved.get("poor-torch")).get("drop-delay"));
    assertEquals(4, ((Map<?, ?>) saved.get("strong-torch")).get("craft-amount"));
    assertEquals(Arrays.asList("world"), saved.get("worlds"));
    Block torch = place(world, 0, new ItemStack(Material.TORCH));
    Block unlisted = place(nether, 0, new ItemStack(Material.TORCH));
    // After 16 runs the torch in World is gone and drops nothing, because drop-material is AIR;
    // the torch in Nether stays, since Nether is not listed.
    runs(16);
    assertEquals(Material.AIR, torch.getType());
    assertTrue(world.droppedItems.isEmpty());
    assertEquals(Material.TORCH, unlisted.getType());
  }

  @Test
  public void disabledPluginAddsNoRecipeAndNoListener() throws Exception
  {
    start("enable: false\n");
    // With enable false nothing is registered, so the placement below is not tracked.
    assertTrue(server.recipes.isEmpty());
    place(world, 0, new ItemStack(Material.TORCH));
    assertTrue(plugin.killTorches.isEmpty());
  }

  @Test
  public void unknownMaterialNamesGetTheirDefaults() throws Exception
  {
    // STIK, GLOWSTONE and GOLD are not Material constants, so each setting falls back to its
    // default, and the saved file shows the corrected name.
    start("poor-torch:\n  drop-material: STIK\nstrong-torch:\n  craft-material: GLOWSTONE\ngyper-pumpkin:\n  craft-material: GOLD\n");
    assertEquals("STICK", ((Map<?, ?>) savedConfig().get("poor-torch")).get("drop-material"));
    assertEquals(Material.GLOWSTONE_DUST, server.recipes.get(0).getIngredientMap().get('m'));
    assertEquals(Material.GOLD_INGOT, server.recipes.get(1).getIngredientMap().get('i'));
    place(world, 0, new ItemStack(Material.TORCH));
    runs(16);
    assertEquals(Arrays.asList(Material.STICK), dropped(world));
  }

  @Test
  public void recipesMakeNamedEnchantedTorchesAndLantern() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    // There are exactly two recipes. The torch one, m over s, crafts four torches; the pumpkin
    // one, i over p, crafts one jack-o'-lantern from a jack-o'-lantern. Both results carry the
    // name and the enchantment.
    assertEquals(2, server.recipes.size());
    ShapedRecipe torch = server.recipes.get(0);
    assertArrayEquals(new String[]{"m", "s"}, torch.getShape());
    assertEquals(Material.GLOWSTONE_DUST, torch.getIngredientMap().get('m'));
    assertEquals(Material.STICK, torch.getIngredientMap().get('s'));
    assertStrong(torch.getResult(), Material.TORCH, "§6Светофакел");
    assertEquals(4, torch.getResult().getAmount());
    ShapedRecipe pumpkin = server.recipes.get(1);
    assertArrayEquals(new String[]{"i", "p"}, pumpkin.getShape());
    assertEquals(Material.GOLD_INGOT, pumpkin.getIngredientMap().get('i'));
    assertEquals(Material.JACK_O_LANTERN, pumpkin.getIngredientMap().get('p'));
    assertStrong(pumpkin.getResult(), Material.JACK_O_LANTERN, "§bСверхтыква");
    assertEquals(1, pumpkin.getResult().getAmount());
  }

  @Test
  public void pumpkinOffGivesNoPumpkinRecipeAndKeepsLanterns() throws Exception
  {
    // Only the torch recipe is added, and 36 runs, one past the default fade-delay of 35, leave an
    // ordinary lantern lit.
    start("gyper-pumpkin:\n  enable: false\n");
    assertEquals(1, server.recipes.size());
    Block lantern = place(world, 0, new ItemStack(Material.JACK_O_LANTERN));
    runs(36);
    assertEquals(Material.JACK_O_LANTERN, lantern.getType());
  }

  @Test
  public void ordinaryTorchGoesOutAfterDropDelayAndStrongStays() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    Block ordinary = place(world, 0, new ItemStack(Material.TORCH));
    Block strong = place(world, 1, strong(0));
    Block queued = place(world, 2, new ItemStack(Material.TORCH));
    // Running a RemoveTask by hand puts the torch out at once and drops its stick. The scheduled
    // removal adds no second stick for it, so only two sticks appear in all.
    new RemoveTask(queued, plugin).run();
    assertEquals(Material.AIR, queued.getType());
    // With the default drop-delay of 15, the ordinary torch survives 15 runs and is gone after the
    // 16th.
    runs(15);
    assertEquals(Material.TORCH, ordinary.getType());
    runs(1);
    assertEquals(Material.AIR, ordinary.getType());
    assertEquals(Arrays.asList(Material.STICK, Material.STICK), dropped(world));
    assertEquals(Material.TORCH, strong.getType());
    // setType alone would give a plain torch drop, so this passes only because placement put the
    // strong item into the block's drops list.
    assertStrong(strong.getDrops().get(0), Material.TORCH, "§6Светофакел");
  }

  @Test
  public void rainPutsOutOrdinaryTorchInTheOpenOnly() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    // The storm starts before any torch exists; an ordinary torch placed under open sky goes out
    // at once and drops a stick.
    world.setStorm(true);
    Block open = place(world, 0, new ItemStack(Material.TORCH));
    assertEquals(Material.AIR, open.getType());
    assertEquals(Arrays.asList(Material.STICK), dropped(world));
    world.getBlockAt(1, 3, 0).setType(Material.STONE);
    Block sheltered = place(world, 1, new ItemStack(Material.TORCH));
    // Temperature is world-wide here and set after the sheltered torch is placed, so only the
    // snowy torch is placed in the cold, and it stays lit though it stands in the open.
    world.setTemperature(0.0);
    Block snowy = place(world, 2, new ItemStack(Material.TORCH));
    assertEquals(Material.TORCH, sheltered.getType());
    assertEquals(Material.TORCH, snowy.getType());
    // Torches spared by the rain are still tracked in killTorches.
    assertTrue(plugin.killTorches.containsAll(Arrays.asList(sheltered, snowy)));
  }

  @Test
  public void ordinaryLanternFadesToPumpkinAndStrongStays() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    Block ordinary = place(world, 0, new ItemStack(Material.JACK_O_LANTERN));
    Block strong = place(world, 1, strong(1));
    // 36 runs pass the default fade-delay of 35, so the ordinary lantern turns into a pumpkin and
    // the strong one stays.
    runs(36);
    assertEquals(Material.PUMPKIN, ordinary.getType());
    assertEquals(Material.JACK_O_LANTERN, strong.getType());
  }

  @Test
  public void breakingDropsByKindInSurvivalOnly() throws Exception
  {
    // Only World is listed, so the break in Nether must be ignored.
    start("worlds: [world]\n");
    Block strongTorch = place(world, 0, strong(0));
    Block torch = place(world, 1, new ItemStack(Material.TORCH));
    Block strongLantern = place(world, 2, strong(1));
    Block lantern = place(world, 3, new ItemStack(Material.JACK_O_LANTERN));
    Block creative = place(world, 4, new ItemStack(Material.TORCH));
    Block creativeLantern = place(world, 5, new ItemStack(Material.JACK_O_LANTERN));
    Block unlisted = place(nether, 0, strong(0));
    // Survival breaks, in this order, yield one strong torch of amount 1 though its recipe crafts
    // 4, then a stick, then one strong lantern. The ordinary lantern turns into a pumpkin in place
    // and drops nothing.
    Player survival = new Player(GameMode.SURVIVAL);
    for (Block block : Arrays.asList(strongTorch, torch, strongLantern, lantern, unlisted))
    {
      server.callEvent(new BlockBreakEvent(block, survival));
    }
    // Creative breaks drop nothing; after them and the strong placements below, killTorches and
    // killPumpkins must both be empty.
    server.callEvent(new BlockBreakEvent(creative, new Player(GameMode.CREATIVE)));
    server.callEvent(new BlockBreakEvent(creativeLantern, new Player(GameMode.CREATIVE)));
    place(world, 4, strong(0));
    place(world, 5, strong(1));
    assertEquals(3, world.droppedItems.size());
    assertStrong(world.droppedItems.get(0), Material.TORCH, "§6Светофакел");
    assertEquals(1, world.droppedItems.get(0).getAmount());
    assertEquals(Material.STICK, world.droppedItems.get(1).getType());
    assertStrong(world.droppedItems.get(2), Material.JACK_O_LANTERN, "§bСверхтыква");
    // The server never clears a broken block, so the types checked here show only what the plug-in
    // itself changed.
    assertEquals(Material.PUMPKIN, lantern.getType());
    assertTrue(plugin.killTorches.isEmpty() && plugin.killPumpkins.isEmpty());
    assertEquals(Material.TORCH, creative.getType());
    assertEquals(Material.TORCH, unlisted.getType());
    assertTrue(nether.droppedItems.isEmpty());
  }

  /**
   * Cancels any flow to a lower y. It is registered after the plug-in, and lets the test show that
   * water sent around a strong torch spreads only sideways while the block below stays air.
   */
  public static class CancelDownwardFlow implements Listener
  {

    @EventHandler
    public void onFlow(BlockFromToEvent event)
    {
      if (event.getToBlock().getY() < event.getBlock().getY())
      {
        event.setCancelled(true);
      }
    }
  }

  @Test
  public void waterStopsAtStrongTorchAndSpreadsAroundIt() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    server.registerEvents(new CancelDownwardFlow(), plugin);
    Block strong = place(world, 1, strong(0));
    Block water = world.getBlockAt(0, 1, 0);
    // Water of level 2 at x 0 flows toward the strong torch at x 1; each open side of the water
    // then gets level 3, one more than the water's 2.
    water.setTypeIdAndData(Material.STATIONARY_WATER.getId(), (byte) 2, true);
    BlockFromToEvent flow = new BlockFromToEvent(water, strong);
    server.callEvent(flow);
    assertTrue(flow.isCancelled());
    assertEquals(Material.TORCH, strong.getType());
    // These are west, south and north of the water; east is the torch itself.
    for (Block side : Arrays.asList(water.getRelative(-1, 0, 0), water.getRelative(0, 0, 1), water.getRelative(0, 0, -1)))
    {
      assertEquals(Material.STATIONARY_WATER, side.getType());
      assertEquals(3, side.getData());
    }
    assertEquals(Material.AIR, water.getRelative(0, -1, 0).getType());
    // An ordinary torch gets no such protection, so the flow stays uncancelled.
    flow = new BlockFromToEvent(water, place(world, 2, new ItemStack(Material.TORCH)));
    server.callEvent(flow);
    assertFalse(flow.isCancelled());
  }

  @Test
  public void physicsReplacesTemporaryDropsAndKeepsOrDropsStrongTorch() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    Block ordinary = place(world, 0, new ItemStack(Material.TORCH));
    // Physics on an ordinary torch is let through, but its drops are replaced by a single stick.
    BlockPhysicsEvent physics = new BlockPhysicsEvent(ordinary);
    server.callEvent(physics);
    assertFalse(physics.isCancelled());
    assertEquals(1, ordinary.getDrops().size());
    assertEquals(Material.STICK, ordinary.getDrops().get(0).getType());
    Block supported = place(world, 3, strong(0));
    // Stone west of the strong torch holds it up, so physics is cancelled and the torch's data is
    // set to 1.
    world.getBlockAt(2, 1, 0).setType(Material.STONE);
    physics = new BlockPhysicsEvent(supported);
    server.callEvent(physics);
    assertTrue(physics.isCancelled());
    assertEquals(1, supported.getData());
    // With nothing around it and the default torch-fall on, this torch becomes air, and a falling
    // block spawns at x 10.5, the centre of column 10.
    Block hanging = world.getBlockAt(10, 5, 0);
    hanging.setType(Material.TORCH);
    server.callEvent(new BlockPhysicsEvent(hanging));
    assertEquals(Material.AIR, hanging.getType());
    assertEquals(10.5, world.fallingBlocks.get(0).getX(), 0);
  }

  @Test
  public void waterDropOnLeavesWaterAndLiquidPhysicsAlone() throws Exception
  {
    // With water-drop on, a strong torch gets no shelter: neither the flow into it nor physics on
    // it is cancelled.
    start("strong-torch:\n  water-drop: true\n");
    Block strong = place(world, 1, strong(0));
    Block water = world.getBlockAt(0, 1, 0);
    water.setType(Material.WATER);
    BlockFromToEvent flow = new BlockFromToEvent(water, strong);
    server.callEvent(flow);
    assertFalse(flow.isCancelled());
    BlockPhysicsEvent physics = new BlockPhysicsEvent(strong);
    server.callEvent(physics);
    assertFalse(physics.isCancelled());
  }

  @Test
  public void stormStartPutsOutOpenTemporaryTorches() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    Block open = place(world, 0, new ItemStack(Material.TORCH));
    world.getBlockAt(1, 3, 0).setType(Material.STONE);
    Block sheltered = place(world, 1, new ItemStack(Material.TORCH));
    Block strong = place(world, 2, strong(0));
    // Turning the storm off changes nothing. Turning it on removes open ordinary torches inside
    // the weather event itself, before any tick and while hasStorm still reports the old state.
    world.setStorm(false);
    assertEquals(Material.TORCH, open.getType());
    world.setStorm(true);
    assertEquals(Material.AIR, open.getType());
    assertEquals(Arrays.asList(Material.STICK), dropped(world));
    // Only the sheltered torch stays tracked; the strong torch is not in killTorches.
    assertEquals(Arrays.asList(sheltered), new ArrayList<>(plugin.killTorches));
    assertEquals(Material.TORCH, sheltered.getType());
    assertEquals(Material.TORCH, strong.getType());
  }

  @Test
  public void stopResolvesTemporaryBlocksOnly() throws Exception
  {
    plugin = (Main) server.loadPlugin(folder.getRoot());
    Block torch = place(world, 0, new ItemStack(Material.TORCH));
    Block strongTorch = place(world, 1, strong(0));
    Block lantern = place(world, 2, new ItemStack(Material.JACK_O_LANTERN));
    Block strongLantern = place(world, 3, strong(1));
    // Stopping disables the plug-in, which settles ordinary torches and lanterns at once, while
    // strong ones stay.
    server.stop();
    assertEquals(Material.AIR, torch.getType());
    assertEquals(Arrays.asList(Material.STICK), dropped(world));
    assertEquals(Material.PUMPKIN, lantern.getType());
    assertEquals(Material.TORCH, strongTorch.getType());
    assertEquals(Material.JACK_O_LANTERN, strongLantern.getType());
  }

  @Test
  public void enableStartsStatisticsThenLogsEnabled() throws Exception
  {
    List<String> messages = new ArrayList<>();
    // Captures the server logger's messages in order; the test expects the statistics start line
    // first and the enabled line second, and ignores any later ones.
    server.getLogger().addHandler(new Handler()
    {
      @Override
      public void publish(LogRecord record)
      {
        messages.add(record.getMessage());
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    });
    plugin = (Main) server.loadPlugin(folder.getRoot());
    assertEquals(Arrays.asList("[Metrics]: started; this stand-in sends nothing.", "[AlsaVik]: enabled."), messages.subList(0, 2));
  }
}
