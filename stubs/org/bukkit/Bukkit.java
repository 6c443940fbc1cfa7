// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit;

public final class Bukkit
{

  private static Server server;

  public static Server getServer()
  {
    return server;
  }

  public static void setServer(Server server)
  {
    Bukkit.server = server;
  }

  public static World getWorld(String name)
  {
    return server.getWorld(name);
  }
}
