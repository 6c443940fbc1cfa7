// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;

public class World
{

  public final List<ItemStack> droppedItems = new ArrayList<>();
  public final List<Location> fallingBlocks = new ArrayList<>();
  private final Map<List<Integer>, Block> blocks = new HashMap<>();
  private final String name;
  private boolean storm;
  // the biome temperature of plains
  private double temperature = 0.8;

  public World(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public Block getBlockAt(int x, int y, int z)
  {
    return blocks.computeIfAbsent(Arrays.asList(x, y, z), (position) -> new Block(this, x, y, z));
  }

  /**
   * The y just above the topmost block at x and z that light cannot pass. Air and torches let it
   * through.
   */
  public int getHighestBlockYAt(Location location)
  {
    int highest = 0;
    for (Block block : blocks.values())
    {
      if (block.getX() == (int) Math.floor(location.getX()) && block.getZ() == (int) Math.floor(location.getZ())
              && block.getType() != Material.AIR && block.getType() != Material.TORCH)
      {
        highest = Math.max(highest, block.getY() + 1);
      }
    }
    return highest;
  }

  public boolean hasStorm()
  {
    return storm;
  }

  public void setStorm(boolean storm)
  {
    WeatherChangeEvent event = new WeatherChangeEvent(this, storm);
    Bukkit.getServer().callEvent(event);
    if (!event.isCancelled())
    {
      this.storm = storm;
    }
  }

  public boolean isThundering()
  {
    // The stand-in has rain but no thunder.
    return false;
  }

  public double getTemperature()
  {
    return temperature;
  }

  public void setTemperature(double temperature)
  {
    this.temperature = temperature;
  }

  public void dropItem(Location location, ItemStack item)
  {
    droppedItems.add(item.clone());
  }

  public void dropItemNaturally(Location location, ItemStack item)
  {
    dropItem(location, item);
  }

  /**
   * Only the location is kept. Bukkit spawns a falling block of the given material and data.
   */
  public void spawnFallingBlock(Location location, Material material, byte data)
  {
    fallingBlocks.add(location);
  }
}
