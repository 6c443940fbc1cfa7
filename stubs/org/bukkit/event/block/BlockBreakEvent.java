// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent
{

  private final Player player;

  public BlockBreakEvent(Block block, Player player)
  {
    super(block);
    this.player = player;
  }

  public Player getPlayer()
  {
    return player;
  }
}
