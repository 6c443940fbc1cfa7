// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
// The server hands the plug-in itself and its data folder, which holds config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin
{

  private Server server;
  private File configFile;
  private FileConfiguration config;
  private boolean enabled;

  public final void initialize(Server server, File dataFolder)
  {
    this.server = server;
    this.configFile = new File(dataFolder, "config.yml");
  }

  public void onEnable()
  {
  }

  public void onDisable()
  {
  }

  public final void setEnabled(boolean enabled)
  {
    if (this.enabled != enabled)
    {
      this.enabled = enabled;
      if (enabled)
      {
        onEnable();
      } else
      {
        onDisable();
      }
    }
  }

  public Server getServer()
  {
    return server;
  }

  public FileConfiguration getConfig()
  {
    try
    {
      if (config == null)
      {
        config = FileConfiguration.loadConfiguration(configFile);
      }
      return config;
    } catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Write errors throw UncheckedIOException, where Bukkit logs them instead.
   */
  public void saveConfig()
  {
    try
    {
      configFile.getParentFile().mkdirs();
      getConfig().save(configFile);
    } catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }
}
