package AlsaVik;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

class RunnableImpl implements Runnable
{
    private final Block b;
    private final Main plugin;

    RunnableImpl(Block block, Main plugin)
    {
        this.b = block;
        this.plugin = plugin;
    }

    @Override
    public void run()
    {     
        if (b.getType() == Material.TORCH)
        {
            // Acts only on torches still queued in killTorches. Blocks already removed from the
            // queue are left alone.
            if (plugin.killTorches.contains(b))
            {
                // Id 0 clears the block.
                b.setTypeId(0);

                // A drop id of 0 means nothing is dropped.
                if (Main.dropItemId(plugin) != 0)
                {
                    b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(Main.dropItemId(plugin)));
                }

                plugin.killTorches.remove(b);
            } 
        }
        else
        {
            // Reached only when the block is no longer a torch. A queued pumpkin reverts to a
            // plain pumpkin, then leaves its queue.
            if (Main.pumpkinsEnabled(plugin) && (b.getType() == Material.JACK_O_LANTERN))
            {
                if (plugin.killPumpkins.contains(b))
                {
                    b.setTypeId(Material.PUMPKIN.getId());

                    plugin.killPumpkins.remove(b);
                }
            }
        }
    }
}
