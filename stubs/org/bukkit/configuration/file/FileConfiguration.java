// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
// The file is YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection
{

  public FileConfiguration(Map<String, Object> values)
  {
    super(values);
  }

  /**
   * Read errors throw here, while Bukkit's loader logs them and returns an empty configuration.
   */
  public static FileConfiguration loadConfiguration(File file) throws IOException
  {
    Map<String, Object> values = null;
    if (file.isFile())
    {
      try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
      {
        values = new Yaml().load(reader);
      }
    }
    return new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
  }

  public void save(File file) throws IOException
  {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Files.write(file.toPath(), new Yaml(options).dump(values).getBytes(StandardCharsets.UTF_8));
  }
}
