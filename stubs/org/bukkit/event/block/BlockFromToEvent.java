// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends BlockEvent
{

  private final Block toBlock;

  public BlockFromToEvent(Block block, Block toBlock)
  {
    super(block);
    this.toBlock = toBlock;
  }

  public Block getToBlock()
  {
    return toBlock;
  }
}
