// Stand-in for the Bukkit server API, which no registry serves: only what the plug-in calls and what the start and the tests read back.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public class ShapedRecipe
{

  private final ItemStack result;
  private final Map<Character, Material> ingredients = new HashMap<>();
  private String[] shape;

  public ShapedRecipe(ItemStack result)
  {
    this.result = result.clone();
  }

  /**
   * No row-count or row-length checks, which Bukkit enforces.
   */
  public void shape(String... shape)
  {
    this.shape = shape;
  }

  public void setIngredient(char key, Material ingredient)
  {
    ingredients.put(key, ingredient);
  }

  public ItemStack getResult()
  {
    return result.clone();
  }

  public String[] getShape()
  {
    return shape;
  }

  public Map<Character, Material> getIngredientMap()
  {
    return ingredients;
  }
}
