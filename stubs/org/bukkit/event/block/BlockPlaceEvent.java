// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent
{

  private final ItemStack itemInHand;

  public BlockPlaceEvent(Block placed, ItemStack itemInHand)
  {
    super(placed);
    this.itemInHand = itemInHand;
  }

  public Block getBlockPlaced()
  {
    return getBlock();
  }

  public ItemStack getItemInHand()
  {
    return itemInHand;
  }
}
