// Stand-in for the Bukkit server, which no registry serves: its worlds, the loading of a plug-in,
// events, a tick scheduler and recipes, with only what the plug-in calls and what the start and
// the tests read back. It answers for the plug-in manager and the scheduler too. Its package has
// fewer than four parts, so Reflections spawns falling blocks through World.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{

  public final List<ShapedRecipe> recipes = new ArrayList<>();
  private final List<World> worlds = new ArrayList<>();
  private final List<JavaPlugin> plugins = new ArrayList<>();
  private final List<Listener> listeners = new ArrayList<>();
  private final List<Task> tasks = new ArrayList<>();
  private final Logger logger = Logger.getAnonymousLogger();
  private long currentTick;

  public Server()
  {
    Bukkit.setServer(this);
  }

  public World createWorld(String name)
  {
    World world = new World(name);
    worlds.add(world);
    return world;
  }

  public World getWorld(String name)
  {
    for (World world : worlds)
    {
      if (world.getName().equalsIgnoreCase(name))
      {
        return world;
      }
    }
    return null;
  }

  public List<World> getWorlds()
  {
    return worlds;
  }

  /**
   * Loads the plug-in whose main class plugin.yml on the class path names, with the data folder
   * pluginsFolder/name, and enables it.
   */
  public JavaPlugin loadPlugin(File pluginsFolder) throws Exception
  {
    Map<String, Object> description;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml"))
    {
      description = new Yaml().load(in);
    }
    JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.initialize(this, new File(pluginsFolder, (String) description.get("name")));
    plugins.add(plugin);
    plugin.setEnabled(true);
    return plugin;
  }

  public void stop()
  {
    plugins.forEach(this::disablePlugin);
  }

  public Logger getLogger()
  {
    return logger;
  }

  public Server getPluginManager()
  {
    return this;
  }

  public Server getScheduler()
  {
    return this;
  }

  public void disablePlugin(JavaPlugin plugin)
  {
    // Disabling leaves the plug-in's listeners registered here, unlike Bukkit, which unregisters
    // them.
    plugin.setEnabled(false);
  }

  public void registerEvents(Listener listener, JavaPlugin plugin)
  {
    listeners.add(listener);
  }

  /**
   * Hands the event to each handler whose parameter takes it. A handler with ignoreCancelled is
   * skipped once the event is cancelled.
   */
  public void callEvent(Event event)
  {
    // Handlers run in registration order here. Bukkit sorts them by EventPriority instead.
    for (Listener listener : listeners)
    {
      for (Method method : listener.getClass().getMethods())
      {
        EventHandler handler = method.getAnnotation(EventHandler.class);
        if (handler != null && method.getParameterTypes()[0].isInstance(event) && !(handler.ignoreCancelled() && event.isCancelled()))
        {
          try
          {
            method.invoke(listener, event);
          } catch (ReflectiveOperationException ex)
          {
            throw new IllegalStateException(ex);
          }
        }
      }
    }
  }

  public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period)
  {
    tasks.add(new Task(task, currentTick + delay, period));
    return tasks.size();
  }

  /**
   * Runs the given number of ticks. A task runs first delay ticks after it is scheduled, then
   * every period ticks.
   */
  public void tick(int ticks)
  {
    for (int i = 0; i < ticks; i++)
    {
      currentTick++;
      for (int index = 0; index < tasks.size(); index++)
      {
        Task task = tasks.get(index);
        // A delay of 0 never matches here, unlike Bukkit, which runs it on the next tick.
        if (task.nextTick == currentTick)
        {
          task.nextTick += task.period;
          task.runnable.run();
        }
      }
    }
  }

  public void addRecipe(ShapedRecipe recipe)
  {
    recipes.add(recipe);
  }

  private static class Task
  {

    private final Runnable runnable;
    private final long period;
    private long nextTick;

    Task(Runnable runnable, long nextTick, long period)
    {
      this.runnable = runnable;
      this.nextTick = nextTick;
      this.period = period;
    }
  }
}
