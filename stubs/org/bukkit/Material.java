// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit;

public enum Material
{
  AIR(0), STONE(1), DIRT(3), WATER(8), STATIONARY_WATER(9), TORCH(50), PUMPKIN(86), JACK_O_LANTERN(91), GOLD_INGOT(266), STICK(280), GLOWSTONE_DUST(348);

  private final int id;

  Material(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return id;
  }

  public static Material getMaterial(String name)
  {
    try
    {
      return valueOf(name);
    } catch (IllegalArgumentException ex)
    {
      return null;
    }
  }

  public static Material getMaterial(int id)
  {
    for (Material material : values())
    {
      if (material.id == id)
      {
        return material;
      }
    }
    return null;
  }
}
