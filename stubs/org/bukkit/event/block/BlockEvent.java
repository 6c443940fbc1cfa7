// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockEvent extends Event
{

  private final Block block;

  public BlockEvent(Block block)
  {
    this.block = block;
  }

  public Block getBlock()
  {
    return block;
  }
}
