// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.entity;

import org.bukkit.GameMode;

public class Player
{

  private final GameMode gameMode;

  public Player(GameMode gameMode)
  {
    this.gameMode = gameMode;
  }

  public GameMode getGameMode()
  {
    return gameMode;
  }
}
