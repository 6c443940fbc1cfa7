// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack
{

  private final Material type;
  private final Map<Enchantment, Integer> enchantments = new HashMap<>();
  private int amount;
  private String displayName;

  public ItemStack(Material type)
  {
    this(type, 1);
  }

  public ItemStack(Material type, int amount)
  {
    this.type = type;
    this.amount = amount;
  }

  public ItemStack(int typeId)
  {
    this(Material.getMaterial(typeId));
  }

  @Override
  public ItemStack clone()
  {
    ItemStack copy = new ItemStack(type, amount);
    copy.enchantments.putAll(enchantments);
    copy.displayName = displayName;
    return copy;
  }

  public Material getType()
  {
    return type;
  }

  public int getAmount()
  {
    return amount;
  }

  public void setAmount(int amount)
  {
    this.amount = amount;
  }

  /**
   * Returns the live map, where Bukkit returns an unmodifiable copy.
   */
  public Map<Enchantment, Integer> getEnchantments()
  {
    return enchantments;
  }

  public void addUnsafeEnchantment(Enchantment enchantment, int level)
  {
    enchantments.put(enchantment, level);
  }

  /**
   * A copy: changes to it reach the stack only through setItemMeta.
   */
  public ItemMeta getItemMeta()
  {
    return new ItemMeta(displayName);
  }

  public boolean setItemMeta(ItemMeta meta)
  {
    displayName = meta.getDisplayName();
    return true;
  }
}
