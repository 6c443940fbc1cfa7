// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit;

public class Location
{

  private final double x;
  private final double y;
  private final double z;

  /**
   * Unlike Bukkit, the world is not kept.
   */
  public Location(World world, double x, double y, double z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  public double getZ()
  {
    return z;
  }
}
