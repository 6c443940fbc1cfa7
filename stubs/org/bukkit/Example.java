// The start: the server's part of a short scene, run on the stand-in server. One world with a
// stone floor, the plug-in loaded from plugin.yml, three blocks placed by a player, then ticks
// until drop-delay and fade-delay have passed.
package org.bukkit;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Example
{

  public static void main(String[] args) throws Exception
  {
    Server server = new Server();
    World world = server.createWorld("world");
    File pluginsFolder = new File("plugins");
    JavaPlugin plugin = server.loadPlugin(pluginsFolder);
    Map<String, ItemStack> hands = new LinkedHashMap<>();
    hands.put("ordinary torch", new ItemStack(Material.TORCH));
    hands.put("strong torch", server.recipes.get(0).getResult());
    hands.put("ordinary jack-o'-lantern", new ItemStack(Material.JACK_O_LANTERN));
    Map<String, Block> spots = new LinkedHashMap<>();
    for (Map.Entry<String, ItemStack> hand : hands.entrySet())
    {
      int x = spots.size();
      world.getBlockAt(x, 0, 0).setType(Material.STONE);
      Block block = world.getBlockAt(x, 1, 0);
      block.setType(hand.getValue().getType());
      server.callEvent(new BlockPlaceEvent(block, hand.getValue()));
      spots.put(hand.getKey(), block);
      System.out.println("placed " + hand.getKey() + " at x " + x);
    }
    ConfigurationSection torch = plugin.getConfig().getConfigurationSection("poor-torch");
    ConfigurationSection pumpkin = plugin.getConfig().getConfigurationSection("gyper-pumpkin");
    int runs = Math.max(torch.getInt("drop-delay"), pumpkin.getInt("fade-delay")) + 1;
    server.tick(20 * runs);
    System.out.println("after " + runs + " runs of 20 ticks:");
    spots.forEach((name, block) -> System.out.println("  at the " + name + "'s spot: " + block.getType()));
    world.droppedItems.forEach((item) -> System.out.println("  dropped: " + item.getAmount() + " " + item.getType()));
    server.stop();
    File config = new File(pluginsFolder, "AlsaVik/config.yml");
    System.out.println("config file " + config + (config.isFile() ? " written" : " missing"));
  }
}
