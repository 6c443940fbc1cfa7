// Stand-in for the statistics client that the plug-in embeds. Its statistics server cannot be had
// here, so it sends nothing and only logs that it started.
package AlsaVik;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics
{

  private final JavaPlugin plugin;

  public Metrics(JavaPlugin plugin)
  {
    this.plugin = plugin;
  }

  public void start()
  {
    plugin.getServer().getLogger().info("[Metrics]: started; this stand-in sends nothing.");
  }
}
