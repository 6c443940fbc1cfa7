// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.entity;

public class CreatureSpawnEvent
{

  /**
   * Only CUSTOM exists here, where Bukkit's SpawnReason has many values.
   */
  public enum SpawnReason
  {
    CUSTOM
  }
}
