// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
// Every event the plug-in handles can be cancelled, so the stand-in base event holds the flag.
package org.bukkit.event;

public class Event
{

  private boolean cancelled;

  public boolean isCancelled()
  {
    return cancelled;
  }

  public void setCancelled(boolean cancelled)
  {
    this.cancelled = cancelled;
  }
}
