// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.block;

public enum BlockFace
{
  EAST(1, 0, 0), WEST(-1, 0, 0), SOUTH(0, 0, 1), NORTH(0, 0, -1), DOWN(0, -1, 0);

  private final int modX;
  private final int modY;
  private final int modZ;

  BlockFace(int modX, int modY, int modZ)
  {
    this.modX = modX;
    this.modY = modY;
    this.modZ = modZ;
  }

  public int getModX()
  {
    return modX;
  }

  public int getModY()
  {
    return modY;
  }

  public int getModZ()
  {
    return modZ;
  }
}
