// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
// The world keeps one Block for each position, so equal positions give the same object.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block
{

  private final World world;
  private final int x;
  private final int y;
  private final int z;
  private final List<ItemStack> drops = new ArrayList<>();
  private Material type = Material.AIR;
  private byte data;

  public Block(World world, int x, int y, int z)
  {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Material getType()
  {
    return type;
  }

  public void setType(Material type)
  {
    this.type = type;
    data = 0;
    drops.clear();
    if (type != Material.AIR)
    {
      drops.add(new ItemStack(type));
    }
  }

  public int getTypeId()
  {
    return type.getId();
  }

  public void setTypeId(int id)
  {
    setType(Material.getMaterial(id));
  }

  /**
   * applyPhysics is ignored in this stub, unlike Bukkit, where true updates the neighbouring
   * blocks.
   */
  public void setTypeIdAndData(int id, byte data, boolean applyPhysics)
  {
    setTypeId(id);
    this.data = data;
  }

  public byte getData()
  {
    return data;
  }

  public void setData(byte data)
  {
    this.data = data;
  }

  /**
   * Returns the live list that setType refills, so changing it changes later calls; Bukkit builds
   * a new collection on each call.
   */
  public List<ItemStack> getDrops()
  {
    return drops;
  }

  public World getWorld()
  {
    return world;
  }

  public Location getLocation()
  {
    return new Location(world, x, y, z);
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public int getZ()
  {
    return z;
  }

  public double getTemperature()
  {
    return world.getTemperature();
  }

  public boolean isLiquid()
  {
    return type == Material.WATER || type == Material.STATIONARY_WATER;
  }

  public Block getRelative(BlockFace face)
  {
    return getRelative(face.getModX(), face.getModY(), face.getModZ());
  }

  public Block getRelative(int modX, int modY, int modZ)
  {
    return world.getBlockAt(x + modX, y + modY, z + modZ);
  }
}
