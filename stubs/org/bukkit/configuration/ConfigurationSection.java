// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
// A section is a view of one YAML map; nested maps are its sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConfigurationSection
{

  protected final Map<String, Object> values;

  public ConfigurationSection(Map<String, Object> values)
  {
    this.values = values;
  }

  public boolean isBoolean(String key)
  {
    return values.get(key) instanceof Boolean;
  }

  public boolean isString(String key)
  {
    return values.get(key) instanceof String;
  }

  public boolean isInt(String key)
  {
    return values.get(key) instanceof Integer;
  }

  public boolean isList(String key)
  {
    return values.get(key) instanceof List;
  }

  public boolean isConfigurationSection(String key)
  {
    return values.get(key) instanceof Map;
  }

  public boolean getBoolean(String key)
  {
    return Boolean.TRUE.equals(values.get(key));
  }

  public String getString(String key)
  {
    return Objects.toString(values.get(key), null);
  }

  /**
   * Only an Integer counts here. Bukkit also converts other numbers, so 2.5 gives 2 there.
   */
  public int getInt(String key)
  {
    return isInt(key) ? (Integer) values.get(key) : 0;
  }

  public List<String> getStringList(String key)
  {
    List<String> list = new ArrayList<>();
    if (isList(key))
    {
      for (Object value : (List<?>) values.get(key))
      {
        list.add(String.valueOf(value));
      }
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  public ConfigurationSection getConfigurationSection(String key)
  {
    return isConfigurationSection(key) ? new ConfigurationSection((Map<String, Object>) values.get(key)) : null;
  }

  public ConfigurationSection createSection(String key)
  {
    Map<String, Object> section = new LinkedHashMap<>();
    values.put(key, section);
    return new ConfigurationSection(section);
  }

  public void set(String key, Object value)
  {
    values.put(key, value);
  }
}
