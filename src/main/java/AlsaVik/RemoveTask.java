/*
 * Scheduled job that undoes one temporary block if the plugin still tracks it: a tracked torch
 * becomes air and may drop an item, and a tracked jack-o-lantern reverts to a plain pumpkin.
 */
package AlsaVik;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

class RemoveTask implements Runnable
{
    private final Block block;
    private final Main plugin;

    RemoveTask(Block block, Main plugin)
    {
        this.block = block;
        this.plugin = plugin;
    }

    @Override
    public void run()
    {     
        // The type check comes first, so a block that something else has already changed is left
        // alone and stays in the tracking sets.
        if (block.getType() == Material.TORCH)
        {
            if (plugin.killTorches.contains(block))
            {
                block.setTypeId(Material.AIR.getId());

                // A drop of AIR means nothing is dropped.
                if (Main.dropItemId(plugin) != Material.AIR.getId())
                {
                    block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Main.dropItemId(plugin)));
                }

                plugin.killTorches.remove(block);
            } 
        }
        else
        {
            if (Main.pumpkinsEnabled(plugin) && (block.getType() == Material.JACK_O_LANTERN))
            {
                if (plugin.killPumpkins.contains(block))
                {
                    block.setTypeId(Material.PUMPKIN.getId());

                    plugin.killPumpkins.remove(block);
                }
            }
        }
    }
}
