/*
 * Turns ordinary torches, and optionally jack-o'-lanterns, placed in configured worlds into
 * temporary blocks, while crafted items carrying the DURABILITY enchantment stay permanent.
 * Placing a plain one adds its block to killTorches or killPumpkins and books it in Remover, a
 * repeating task whose run counter is its clock. When the booked run comes, a torch becomes air
 * and drops dropMaterial, and a lantern reverts to a pumpkin. The break, rain, flow and physics
 * handlers check the same two sets to decide which blocks are temporary. onEnable runs initConfig
 * first, because the world set, the recipes and Remover all read the fields it fills.
 */
package AlsaVik;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{

  /**
   * Blocks of temporary torches. An entry leaves when it expires, is broken, is rained out, or its
   * block is taken by a strong torch.
   */
  public Set<Block> killTorches = new HashSet<Block>();
  public Set<Block> killPumpkins = new HashSet<Block>();
  /**
   * Number of strong torches one craft yields, read from craft-amount.
   */
  private int amount;
  /**
   * Lifetimes counted in Remover runs, one run per 20 server ticks. The default drop-delay of 15
   * expires a torch on the fifteenth run after placement.
   */
  private int torchTimeout;
  private int pumpkinTimeout;
  private Material dropMaterial;
  private Material pumpkinCraftMaterial;
  private Material torchCraftMaterial;
  private boolean rainDrop;
  private boolean waterDrop;
  private boolean fixWater;
  private boolean fall;
  private boolean oldSystem;
  private boolean pumpkins;
  private ItemStack pumpkin;
  private ItemStack torch;
  /**
   * Resolved into worlds only once, in onEnable. A name with no loaded world at that moment is
   * skipped, so that world gets vanilla behaviour.
   */
  private List<String> worldNames = new ArrayList<>();
  private final Set<World> worlds = new HashSet<>();
  private String torchName;
  private String pumpkinName;
  private Reflections ref;
  private Remover remover;

  @Override
  public void onEnable()
  {
    oldSystem = true;
    // Defaults are written and fields filled before the enable flag is read, so the config file is
    // complete even when the plugin disables itself.
    initConfig(getConfig());
    if (!getConfig().getBoolean("enable"))
    {
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    worldNames.stream().forEach((s) ->
    {
      World w = Bukkit.getWorld(s);
      if (w != null) {
        worlds.add(w);
      }
    });
    ref = new Reflections(fall, pumpkins, pumpkinName, torchName);
    // Working on a clone leaves ref.torch without the enchantment and amount added here.
    torch = ref.torch.clone();
    // This enchantment is the only mark onPlace uses to tell a strong item from a plain one.
    torch.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
    torch.setAmount(amount);
    // Craft material placed above a stick yields amount strong torches.
    ShapedRecipe recipe = new ShapedRecipe(torch);
    recipe.shape("m", "s");
    recipe.setIngredient('m', torchCraftMaterial);
    recipe.setIngredient('s', Material.STICK);
    getServer().addRecipe(recipe);
    if (pumpkins)
    {
      pumpkin = ref.pumpkin.clone();
      pumpkin.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
      recipe = new ShapedRecipe(pumpkin);
      recipe.shape("i", "p");
      recipe.setIngredient('i', this.pumpkinCraftMaterial);
      recipe.setIngredient('p', Material.JACK_O_LANTERN);
      getServer().addRecipe(recipe);
      // After the recipe is registered, a separate one-item copy is kept as the item dropped when
      // a strong lantern is broken.
      this.pumpkin = this.pumpkin.clone();
      this.pumpkin.setAmount(1);
    }
    getServer().getPluginManager().registerEvents(this, this);
    // The recipe result holds amount torches, so a separate one-item copy becomes the drop item.
    // Breaking a strong torch then returns one torch, not a whole crafted stack.
    this.torch = this.torch.clone();
    this.torch.setAmount(1);
    remover = new Remover(this);
    // The task starts after 20 ticks and repeats every 20, and each run advances the Remover clock
    // by one.
    getServer().getScheduler().scheduleSyncRepeatingTask(this, remover, 20, 20);
    try
    {
      // A failure here is only logged and does not stop the enable.
      new Metrics(this).start();
    } catch (Exception ex)
    {
      getServer().getLogger().severe("[AlsaVik]: I'm failed to submit the statistic.:'(");
    }
    getServer().getLogger().info("[AlsaVik]: enabled.");
    getServer().getLogger().info("000          00      0  0000000               00  00");
    getServer().getLogger().info(" 0       00   0 00      0  0  0  00  00 00 00  0  0 ");
    getServer().getLogger().info(" 0      0  0  00    00     0    0  0  00  0    0000 ");
    getServer().getLogger().info(" 0    0 0  0  0 0    0     0    0  0  0   0    0  0 ");
    getServer().getLogger().info("0000000  00  00  00 000   000    00  000   00 00  00");
  }

  @EventHandler(ignoreCancelled = true)
  public void onBreak(BlockBreakEvent e)
  {
    // Creative players and unlisted worlds are left to vanilla handling. An untracked torch is
    // treated as strong and drops the strong item. A tracked one drops dropMaterial, or nothing
    // when that is AIR.
    if (e.getBlock().getType() == Material.TORCH)
    {
      if (e.getPlayer().getGameMode() == GameMode.CREATIVE) {
        return;
      }
      if (!worlds.contains(e.getBlock().getWorld())) {
        return;
      }
      if (!killTorches.contains(e.getBlock()))
      {
        e.getBlock().setType(Material.AIR);
        e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), this.torch);
      } else
      {
        killTorches.remove(e.getBlock());
        e.getBlock().setType(Material.AIR);
        if (this.dropMaterial != Material.AIR) {
          e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), new ItemStack(this.dropMaterial));
        }
      }
    } else if (this.pumpkins && e.getBlock().getType() == Material.JACK_O_LANTERN)
    {
      if (e.getPlayer().getGameMode() == GameMode.CREATIVE) {
        return;
      }
      if (!worlds.contains(e.getBlock().getWorld())) {
        return;
      }
      if (!this.killPumpkins.contains(e.getBlock()))
      {
        e.getBlock().setType(Material.AIR);
        e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), this.pumpkin);
      } else
      {
        // Breaking a temporary lantern is cancelled and the block turns back into a pumpkin, so
        // the lit lantern cannot be collected.
        e.setCancelled(true);
        this.killPumpkins.remove(e.getBlock());
        e.getBlock().setType(Material.PUMPKIN);
      }
    }

  }

  @EventHandler(ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent e)
  {
    if (e.getBlockPlaced().getType() == Material.TORCH)
    {
      Block b = e.getBlock();
      if (!worlds.contains(b.getWorld())) {
        return;
      }
      // An item without DURABILITY makes a temporary block. A null hand item falls through to the
      // strong branch.
      if ((e.getItemInHand() != null) && (!e.getItemInHand().getEnchantments().containsKey(Enchantment.DURABILITY)))
      {
        // Rain test shared with onRain. The temperature must lie strictly between 0.15 and 0.95,
        // the world must be in storm or thunder, and the torch must be at or above the highest
        // block of its column. For example, a torch at 0.8 in a storm under open sky is put out at
        // once, while the same torch at 0.1 or 1.0 stays.
        if ((this.rainDrop) && (b.getTemperature() > 0.15D) && (b.getTemperature() < 0.95D) && ((b.getWorld().hasStorm()) || (b.getWorld().isThundering())) && (b.getWorld().getHighestBlockYAt(b.getLocation()) <= b.getY()))
        {
          b.setType(Material.AIR);
          if (this.dropMaterial != Material.AIR) {
            b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(this.dropMaterial));
          }
          return;
        }
        // The torch is due at run clock+torchTimeout. With clock 10 and timeout 15 it expires at
        // run 25.
        this.killTorches.add(e.getBlockPlaced());
        this.remover.addBlockToStack(b, this.torchTimeout);
      } else
      {
        // A strong torch must drop the strong item again, and is no longer tracked as temporary.
        this.killTorches.remove(b);
        b.getDrops().clear();
        b.getDrops().add(torch);
      }
    } else if (this.pumpkins && e.getBlockPlaced().getType() == Material.JACK_O_LANTERN)
    {
      if (!worlds.contains(e.getBlock().getWorld())) {
        return;
      }
      if ((e.getItemInHand() != null) && (!e.getItemInHand().getEnchantments().containsKey(Enchantment.DURABILITY)))
      {
        this.killPumpkins.add(e.getBlockPlaced());
        this.remover.addBlockToStack(e.getBlock(), this.pumpkinTimeout);
      } else
      {
        // A strong lantern may occupy a block that was tracked before, so the stale entry is
        // dropped.
        this.killPumpkins.remove(e.getBlock());
        e.getBlock().getDrops().clear();
        e.getBlock().getDrops().add(this.pumpkin);
      }
    }
  }

  /**
   * UP is left out, so the redirected flow never climbs.
   */
  private final Set<BlockFace> flowFaces = EnumSet.of(BlockFace.EAST, BlockFace.WEST, BlockFace.SOUTH, BlockFace.NORTH, BlockFace.DOWN);

  @EventHandler(ignoreCancelled = true)
  public void waterRemoveTorch(BlockFromToEvent e)
  {
    // With water-drop on, flowing water washes torches away as usual, so there is nothing to
    // guard.
    if (this.waterDrop) {
      return;
    }
    if (!worlds.contains(e.getBlock().getWorld())) {
      return;
    }
    if (e.getToBlock().getType() == Material.TORCH)
    {
      // Temporary torches get no protection and may be washed away.
      if (killTorches.contains(e.getToBlock())) {
        return;
      }
      // Cancelling keeps the strong torch in place.
      e.setCancelled(true);
      // Data values below 7 are source or flowing liquid that can still weaken. Each redirected
      // step gets level data+1, so the spread still weakens and ends.
      if ((fixWater) && (e.getBlock().getData() < 7))
      {
        // let the blocked liquid spread into the free neighbouring blocks instead
        Iterator<BlockFace> it = flowFaces.iterator();
        while (it.hasNext())
        {
          BlockFace bf = it.next();
          if (e.getBlock().getRelative(bf).getType() == Material.AIR)
          {
            // The redirect goes out as a new event, so every listener, this one included, can
            // cancel it. If it is allowed, the neighbour gets the same liquid with level data+1,
            // applying physics. Starting from data 0 the chain gives levels 1, 2, … and stops once
            // a source reaches 7.
            BlockFromToEvent bfte = new BlockFromToEvent(e.getBlock(), e.getBlock().getRelative(bf));
            getServer().getPluginManager().callEvent(bfte);
            if (!bfte.isCancelled()) {
              bfte.getToBlock().setTypeIdAndData(bfte.getBlock().getTypeId(), (byte) (bfte.getBlock().getData() + 1), true);
            }
          }
        }
      }
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void physicRemoveTorch(BlockPhysicsEvent e)
  {
    if (!worlds.contains(e.getBlock().getWorld())) {
      return;
    }
    // For a tracked torch only the drop list is swapped for dropMaterial. An untracked torch, with
    // torch-fall on, has its physics cancelled and its attachment recomputed instead.
    if (e.getBlock().getType() == Material.TORCH)
    {
      if (this.killTorches.contains(e.getBlock()))
      {
        e.getBlock().getDrops().clear();
        if (this.dropMaterial != Material.AIR) {
          e.getBlock().getDrops().add(new ItemStack(this.dropMaterial));
        }
        return;
      }
      if (this.fall)
      {
        Block b = e.getBlock();
        if (this.waterDrop)
        {
          // When isLiquid reports true for the block, the event is not cancelled and vanilla
          // physics runs.
          if (!Reflections.isLiquid(b)) {
            e.setCancelled(true);
          }
        } else {
          e.setCancelled(true);
        }
        byte data = Reflections.attachmentData(b);
        // A zero attachment byte means the torch is removed and handed to fallTorch. Any other
        // value is written as the torch's new data.
        if (data == 0)
        {
          e.getBlock().setType(Material.AIR);
          ref.fallTorch(e.getBlock());
          return;
        }
        e.getBlock().setData(data);
      }
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void onRain(WeatherChangeEvent e)
  {
    if (!this.rainDrop) {
      return;
    }
    if (!worlds.contains(e.getWorld())) {
      return;
    }
    // Only a change into rain or storm triggers the check. Clearing weather is ignored.
    if (!e.toWeatherState()) {
      return;
    }
    // Matches are collected first and removed afterwards, so killTorches is not modified while it
    // is being streamed.
    List<Block> forRemove = new LinkedList<>();
    this.killTorches.stream().
            filter((b) -> (b.getTemperature() > 0.15D)).
            filter((b) -> (b.getTemperature() < 0.95D)).
            filter((b) -> (b.getWorld().equals(e.getWorld()))).
            filter((b) -> (b.getWorld().getHighestBlockYAt(b.getLocation()) <= b.getY())).
            forEach((b) ->
            {
              b.setType(Material.AIR);
              if (this.dropMaterial != Material.AIR) {
                b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(this.dropMaterial));
              }
              forRemove.add(b);
            });
    this.killTorches.removeAll(forRemove);
  }

  @Override
  public void onDisable()
  {
    super.onDisable();
    // Tracking lives only in memory. Clearing the tracked blocks here stops them from becoming
    // permanent after a restart.
    clearTorches();
    getServer().getLogger().info("[AlsaVik]: disabled.");
  }

  public void clearTorches()
  {
    // Only blocks that are still torches are touched, because a tracked block may have changed
    // since. The sets themselves are not emptied.
    this.killTorches.stream().
            filter((b) -> (b.getType() == Material.TORCH)).
            forEach((b) ->
            {
              b.setType(Material.AIR);
              if (this.dropMaterial != Material.AIR) {
                b.getWorld().dropItem(b.getLocation(), new ItemStack(this.dropMaterial));
              }
            });
    this.killPumpkins.stream().
            filter((b) -> (b.getType() == Material.JACK_O_LANTERN)).forEach((b) ->
    {
      b.setType(Material.PUMPKIN);
    });
  }

  /**
   * Static accessors that let other classes read these private settings.
   */
  static int dropItemId(Main plugin)
  {
    return plugin.dropMaterial.getId();
  }

  static boolean pumpkinsEnabled(Main plugin)
  {
    return plugin.pumpkins;
  }

  /**
   * Each key is checked for its type. A missing or mistyped value is replaced by the default, and
   * saveConfig at the end writes those defaults back to the file.
   */
  private void initConfig(FileConfiguration config)
  {
    if (!config.isBoolean("enable")) {
      config.set("enable", true);
    }
    if (!config.isConfigurationSection("poor-torch")) {
      config.createSection("poor-torch");
    }
    ConfigurationSection cs = config.getConfigurationSection("poor-torch");
    // An unknown material name gets its default too, since getMaterial returns null for it.
    if (!cs.isString("drop-material") || Material.getMaterial(cs.getString("drop-material")) == null) {
      cs.set("drop-material", Material.STICK.toString());
    }
    this.dropMaterial = Material.getMaterial(cs.getString("drop-material"));
    if (!cs.isBoolean("rain-drop")) {
      cs.set("rain-drop", true);
    }
    this.rainDrop = cs.getBoolean("rain-drop");

    if (!cs.isInt("drop-delay")) {
      cs.set("drop-delay", 15);
    }
    this.torchTimeout = cs.getInt("drop-delay");

    if (!config.isConfigurationSection("strong-torch")) {
      config.createSection("strong-torch");
    }
    cs = config.getConfigurationSection("strong-torch");
    if (!cs.isString("craft-material") || Material.getMaterial(cs.getString("craft-material")) == null) {
      cs.set("craft-material", Material.GLOWSTONE_DUST.toString());
    }
    this.torchCraftMaterial = Material.getMaterial(cs.getString("craft-material"));
    if (!cs.isInt("craft-amount")) {
      cs.set("craft-amount", 4);
    }
    this.amount = cs.getInt("craft-amount");
    if (!cs.isBoolean("torch-fall")) {
      cs.set("torch-fall", true);
    }
    this.fall = cs.getBoolean("torch-fall");
    if (!cs.isBoolean("water-drop")) {
      cs.set("water-drop", false);
    }
    this.waterDrop = cs.getBoolean("water-drop");
    if (!cs.isBoolean("water-fix")) {
      cs.set("water-fix", true);
    }
    this.fixWater = cs.getBoolean("water-fix");
    if (!cs.isString("name")) {
      cs.set("name", "§6Светофакел");
    }
    this.torchName = cs.getString("name");

    if (!config.isConfigurationSection("gyper-pumpkin")) {
      config.createSection("gyper-pumpkin");
    }
    cs = config.getConfigurationSection("gyper-pumpkin");
    if (!cs.isBoolean("enable")) {
      cs.set("enable", true);
    }
    this.pumpkins = cs.getBoolean("enable");

    if (!cs.isString("craft-material") || Material.getMaterial(cs.getString("craft-material")) == null) {
      cs.set("craft-material", Material.GOLD_INGOT.toString());
    }
    pumpkinCraftMaterial = Material.getMaterial(cs.getString("craft-material"));
    if (!cs.isString("name")) {
      cs.set("name", "§bСверхтыква");
    }
    this.pumpkinName = cs.getString("name");
    if (!cs.isInt("fade-delay")) {
      cs.set("fade-delay", 35);
    }
    this.pumpkinTimeout = cs.getInt("fade-delay");

    // Without a list, every world loaded at this point is covered, with its name lowercased, and
    // that list is saved.
    if (!config.isList("worlds"))
    {
      getServer().getWorlds().stream().forEach((w) ->
      {
        worldNames.add(w.getName().toLowerCase());
      });
      config.set("worlds", worldNames);
    } else
    {
      this.worldNames = config.getStringList("worlds");
    }
    saveConfig();
  }

  /**
   * Ticks expiry. blocks maps the run number at which entries are due to the blocks due then.
   */
  private class Remover implements Runnable
  {

    /**
     * Keyed by absolute clock value. Keys at or below the current clock are never looked up again.
     */
    private final HashMap<Integer, Stack<Block>> blocks;
    // number of runs of this task so far
    private int clock = 0;
    private final Main plugin;

    public Remover(Main plugin)
    {
      blocks = new HashMap<>();
      this.plugin = plugin;
    }

    /**
     * Blocks due on the same run share one stack.
     */
    public void addBlockToStack(Block b, int time)
    {
      if (blocks.containsKey(this.clock + time))
      {
        this.blocks.get(this.clock + time).add(b);
      } else
      {
        Stack<Block> s = new Stack<>();
        s.add(b);
        this.blocks.put(this.clock + time, s);
      }
    }

    /**
     * Acts only if the block still has the expected type and is still tracked. Blocks already
     * broken, rained out or replaced by a strong item are skipped.
     */
    private void tickBlock(Block b)
    {
      if (b.getType() == Material.TORCH)
      {
        if (this.plugin.killTorches.contains(b))
        {
          b.setType(Material.AIR);
          if (Main.this.dropMaterial != Material.AIR) {
            b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(Main.this.dropMaterial));
          }
          this.plugin.killTorches.remove(b);
        }
      } else if ((Main.this.pumpkins) && (b.getType() == Material.JACK_O_LANTERN) && (this.plugin.killPumpkins.contains(b)))
      {
        b.setType(Material.PUMPKIN);
        plugin.killPumpkins.remove(b);
      }
    }

    @Override
    public void run()
    {
      // The due entry is removed before processing, so each stack is handled once. Runs with no
      // entry just advance the clock.
      if (blocks.containsKey(clock))
      {
        Stack<Block> s = blocks.remove(clock);
        while (!s.empty()) {
          tickBlock(s.pop());
        }
      }
      clock++;
    }
  }
}
