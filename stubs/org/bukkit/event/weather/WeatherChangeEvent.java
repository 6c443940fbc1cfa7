// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public class WeatherChangeEvent extends Event
{

  private final World world;
  private final boolean toStorm;

  public WeatherChangeEvent(World world, boolean toStorm)
  {
    this.world = world;
    this.toStorm = toStorm;
  }

  public World getWorld()
  {
    return world;
  }

  public boolean toWeatherState()
  {
    return toStorm;
  }
}
