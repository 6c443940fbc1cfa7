/*
 * Picks, once at construction, which reflective path the running server supports for three jobs:
 * testing whether a material is solid, spawning a falling torch entity, and putting a display name
 * on an item stack. Each select method tries candidates in order and stores the Method or
 * Constructor that resolved. The public wrappers later invoke whatever was stored, logging any
 * exception and returning a fallback. The constructor also builds a named torch item and,
 * optionally, a named jack-o-lantern. The solid-check choice lives in static fields, so the static
 * isSolid and attachmentData helpers depend on an instance having been built first; isLiquid does
 * not.
 */
package AlsaVik;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public final class Reflections
{
    //falling blocks field and methods
    private Constructor fallingBlockConstructor;
    /**
     * Resolved only by the first two tiers of selectFallTorchMethod; fallTorchFirst uses it to
     * reach the server world handle.
     */
    private Class craftWorldClass;
    /**
     * Holds either the server world's addEntity method or, in the third tier, Bukkit
     * World.spawnFallingBlock; which one it holds matches the method stored in fallTorchMethod.
     */
    private Method addEntity;
    
    //isSolid method
    private static Method isSolid;
    /**
     * Points at isSolidFirst or isSolidSecond, both static, which is why isSolid can invoke it
     * with a null receiver.
     */
    private static Method isSolidMethod;
    
    //item name setter method and fields;
    private Class ItemMeta;
    /**
     * Holds itemSetFirst or itemSetSecond; if selection failed it stays null, invoking it throws,
     * and setName turns that into a null result.
     */
    private Method setNameMethod;
    
    //methods for fall torch
    private Method fallTorchMethod;
        
    /**
     * New torch item with custom name
     */
    public ItemStack torch;
        
    public ItemStack pumpkin;
    
    /**
     * Set only by the first tier of selectItemSetMethod, together with getHandle; itemSetFirst
     * needs both.
     */
    private Class NBTTagCompound;
    private Method getHandle;

    
    /**
     * Item-name selection always runs before either named item is built, because setName invokes
     * the chosen method.
     */
    public Reflections(boolean fall, boolean pumpkins, String pumpkinName, String torchName)
    {
        // isSolid must be selected before attachmentData or isSolid(Material) is called, because
        // those invoke isSolidMethod.
        selectIsSolidMethod(); //select isSolid method
        
        if (fall)
        {
            // With fall false, fallTorchMethod is never set, so fallTorch only logs an error when
            // called.
            selectFallTorchMethod(); //select falling torch method
        }
        
        selectItemSetMethod(); //select item name set method
        
        torch = new ItemStack(Material.TORCH); //init torch and set custom name
        // If naming fails, setName logs and returns null, so torch ends up null rather than
        // unnamed.
        torch = setName(torch, torchName);
        
        if (pumpkins)
        {
            pumpkin = new ItemStack(Material.JACK_O_LANTERN, 1);
            // pumpkin stays null when pumpkins is false.
            pumpkin = setName(pumpkin, pumpkinName);
        }
    }
    

    /**
     * Dispatches to the selected solid test; a missing selection or any reflective failure is
     * logged and answered false, so an unknown material counts as not solid.
     */
    public static boolean isSolid(Material m)
    {
        try
        {
            return (Boolean)isSolidMethod.invoke(null, m);
        } catch (Exception ex)
        {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    //selects isSolid method
    private void selectIsSolidMethod()
    {
        try //if Material has its own isSolid
        {
            // Probing Material for a no-arg isSolid decides the tier; if it is absent,
            // NoSuchMethodException jumps straight to the id-table variant.
            isSolid = Material.class.getDeclaredMethod("isSolid");
            isSolidMethod = this.getClass().getDeclaredMethod("isSolidSecond", org.bukkit.Material.class);
        } 
        catch (Exception ex) //otherwise use the id table
        {
            try
            {
                isSolidMethod = this.getClass().getDeclaredMethod("isSolidFirst", org.bukkit.Material.class);
            } catch (Exception ex1)
            {
                // Both causes are logged; isSolidMethod then stays null and every isSolid call
                // fails into false.
                Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
                Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        
    }
    
    /**
     * Runs fallTorchFirst or fallTorchSecond on this instance; when no falling-block path was
     * selected, the null method throws and the failure is only logged, so no torch spawns.
     */
    public void fallTorch(Block b)
    {
        try
        {
            fallTorchMethod.invoke(this, b);
        } catch (Exception ex)
        {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    //selects method for creating falling blocks
    private boolean selectFallTorchMethod()
    {
        try //if server classes are in unversioned packages
        {
            // First tier: CraftBukkit and server classes under unversioned package names. All four
            // lookups must succeed; a failure partway leaves earlier fields assigned, and later
            // tiers overwrite them.
            craftWorldClass = Class.forName("org.bukkit.craftbukkit.CraftWorld");
            fallingBlockConstructor = Class.forName("net.minecraft.server.EntityFallingBlock").getConstructor(Class.forName("net.minecraft.server.World"), double.class, double.class, double.class, int.class);
            addEntity = Class.forName("net.minecraft.server.World").getDeclaredMethod("addEntity", Class.forName("net.minecraft.server.Entity"), org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.class);
            fallTorchMethod = this.getClass().getDeclaredMethod("fallTorchFirst", org.bukkit.block.Block.class);
        }
        catch (Exception first)
        {
            try //if server classes are in versioned packages
            {
                // The version is the fourth dot-separated part of the server implementation's
                // package name: for a package org.bukkit.craftbukkit.abc, split gives org, bukkit,
                // craftbukkit, abc, and index 3 is abc. A package with only three parts throws
                // here and falls through to the Bukkit API tier.
                final String version = Bukkit.getServer().getClass().getPackage().getName().split("[.]")[3];
                craftWorldClass = Class.forName("org.bukkit.craftbukkit." + version + ".CraftWorld");
                fallingBlockConstructor = Class.forName("net.minecraft.server." + version + ".EntityFallingBlock").getConstructor(Class.forName("net.minecraft.server." + version + ".World"), double.class, double.class, double.class, int.class);
                addEntity = Class.forName("net.minecraft.server." + version + ".World").getDeclaredMethod("addEntity", Class.forName("net.minecraft.server." + version + ".Entity"), org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.class);
                fallTorchMethod = this.getClass().getDeclaredMethod("fallTorchFirst", org.bukkit.block.Block.class);
            }
            catch (Exception second)
            {
                try //if Bukkit World has spawnFallingBlock
                {
                    // The third tier reuses addEntity to hold World.spawnFallingBlock(Location,
                    // Material, byte), which fallTorchSecond invokes on a Bukkit World.
                    addEntity = Class.forName("org.bukkit.World").getDeclaredMethod("spawnFallingBlock", new Class[]{org.bukkit.Location.class, org.bukkit.Material.class, byte.class});
                    fallTorchMethod = this.getClass().getDeclaredMethod("fallTorchSecond", org.bukkit.block.Block.class);
                }
                catch (Exception third)
                {
                    // All three causes are logged only when every tier fails; the false result
                    // reports this, though the constructor ignores it.
                    Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, first);
                    Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, second);
                    Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, third);
                    return false;
                }
            }
        }
        return true;
    }
    
    //creates falling torch through server classes
    public void fallTorchFirst(Block b)
    {
        // Gets the server-side world by calling getHandle on the Bukkit World, builds an
        // EntityFallingBlock there with the torch's numeric id, and adds it with spawn reason
        // CUSTOM. The 0.5 offsets on x and z centre the entity in the block column: a torch at
        // block 10, 64, -3 spawns at 10.5, 64, -2.5.
        try
        {
            //get server world handle
            final Object craftWorld = craftWorldClass.getDeclaredMethod("getHandle").invoke(b.getWorld());
            
            //create instance of class EntityFallingBlock
            final Object e = fallingBlockConstructor.newInstance(craftWorld, b.getLocation().getX() + 0.5, b.getLocation().getY(), b.getLocation().getZ() + 0.5, org.bukkit.Material.TORCH.getId());
            
            //set field c to 1
            final Field c = e.getClass().getDeclaredField("c");
            // setAccessible lets setInt write c even if it is not public; getDeclaredField only
            // finds c when it is declared on the entity's exact runtime class.
            c.setAccessible(true);
            c.setInt(e, 1);
            
            //add created entity to the world
            addEntity.invoke(craftWorld, e, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM);
        } catch (Exception ex) 
        {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    
    //creates falling torch through Bukkit API
    public void fallTorchSecond(Block b)
    {
        // Uses the same 0.5 centring as fallTorchFirst, but spawns through the Bukkit API with the
        // torch material and data byte 0; any failure, including a null addEntity, is only logged.
        try 
        {
            //get block world
            final World w = b.getWorld();
            //get block location
            final Location l = new Location(b.getWorld(), b.getLocation().getX() + 0.5, b.getLocation().getY(), b.getLocation().getZ() + 0.5);
            //spawn falling torch
            addEntity.invoke(w, l, Material.TORCH,(byte)0);
        } catch (Exception ex) {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    //sets item name
    public ItemStack setName(ItemStack is, final String name)
    {
        try
        {
            // The result can be a different ItemStack object from the one passed in (a
            // CraftItemStack wrapper or a clone), and is null on failure, so callers must use the
            // return value.
            return (ItemStack)setNameMethod.invoke(this, is, name);
        } 
        catch (Exception ex)
        {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    //selects method for item name setter
    private boolean selectItemSetMethod()
    {
        try //if CraftItemStack has getHandle
        {
            // The first tier needs both CraftItemStack.getHandle and an unversioned NBTTagCompound
            // class; if either is missing, selection moves on to the ItemMeta API.
            getHandle = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack").getDeclaredMethod("getHandle");
            NBTTagCompound = Class.forName("net.minecraft.server.NBTTagCompound");
            setNameMethod = this.getClass().getDeclaredMethod("itemSetFirst", new Class[]{ItemStack.class, String.class});
        } 
        catch (Exception first)
        {
            try //if ItemMeta API exists
            {
                ItemMeta = Class.forName("org.bukkit.inventory.meta.ItemMeta");
                setNameMethod = this.getClass().getDeclaredMethod("itemSetSecond", new Class[]{ItemStack.class, String.class});
            }
            catch (Exception second)
            {
                // Only the second failure is logged, under Main's logger name; setNameMethod stays
                // null and setName then returns null.
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, second);
                return false;
            }
        }
        return true;
    }
    
    //set item name through NBT tag
    public ItemStack itemSetFirst(ItemStack item, String s)
    {
        // Wraps the item in a new CraftItemStack and makes sure the handle's tag field holds a
        // compound. It then writes a fresh compound containing the Name string into that tag under
        // the key display. The wrapper is returned, not the item passed in; null comes back if the
        // handle is null or any reflective step fails.
        try 
        {
            final Object cis = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack").getConstructor(ItemStack.class).newInstance(item);
            final Field tagField = this.getHandle.invoke(cis).getClass().getDeclaredField("tag");
            Object handle = getHandle.invoke(cis);
            // A null handle means there is no underlying stack to tag, so nothing is named.
            if(handle == null) return null;
            Object field = handle.getClass().getDeclaredField("tag").get(handle);
            // An absent tag is replaced with a new compound that already holds an empty display
            // compound, and is stored back on the handle so that tagField.get below finds it.
            if(field == null) {
                field = NBTTagCompound.newInstance();
                NBTTagCompound.getDeclaredMethod("setCompound", new Class[] { String.class, NBTTagCompound }).invoke(field, "display", NBTTagCompound.newInstance());
                handle.getClass().getDeclaredField("tag").set(handle, field);
            }

            // field is reused here for the new display compound; the root tag is read again from
            // the handle two lines down.
            field = NBTTagCompound.getConstructor(new Class[] { String.class }).newInstance("display");
            NBTTagCompound.getMethod("setString", new Class[] { String.class, String.class }).invoke(field, "Name", s);
            NBTTagCompound.getDeclaredMethod("setCompound", new Class[] { String.class, NBTTagCompound }).invoke(tagField.get(handle), "display", field);

            // The cast holds because CraftItemStack extends ItemStack.
            return (ItemStack)cis;
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }            
       
        return null;
    }
    
    //set item name through ItemMeta
    public ItemStack itemSetSecond(ItemStack item, String s)
    {    
        // Works on a clone so the caller's stack is untouched. getItemMeta and setItemMeta are
        // looked up as declared methods of the item's runtime class, so they must be declared
        // there rather than inherited.
        try
        {
            ItemStack forChange = item.clone(); //make item clone         

            Object bm = ItemMeta.cast(item.getClass().getDeclaredMethod("getItemMeta").invoke(forChange));


            Method m = bm.getClass().getDeclaredMethod("setDisplayName", String.class);
            // setAccessible allows setDisplayName to be invoked whatever the access level of the
            // meta's runtime class.
            m.setAccessible(true);
            m.invoke(bm, s);

            // The name change only reaches the clone once the edited meta is written back with
            // setItemMeta.
            forChange.getClass().getDeclaredMethod("setItemMeta", ItemMeta).invoke(forChange, bm);

            return forChange;
       } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return null;
    }
    
    //check if the block has liquid next to it
    public static boolean isLiquid(final Block b)
    {   
        // Checks five neighbours in this order: x-1, x+1, y+1, z+1, z-1, returning true at the
        // first liquid one; the block below is not examined.
        if(b.getRelative(-1,0,0).isLiquid())
        {
            return true;
        } 
        else
        {
            if(b.getRelative(1,0,0).isLiquid())
            {
               return true;
            } 
            else
            {
                if(b.getRelative(0,1,0).isLiquid())
                {
                    return true;
                }
                else
                {
                    if(b.getRelative(0,0,1).isLiquid())
                    {
                        return true;
                    } 
                    else
                    {
                        if(b.getRelative(0,0,-1).isLiquid())
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
        }
    }   
    
    //get relative for stay torch
    public static byte attachmentData(final Block b)
    {
        // Returns 1 to 5 for the first solid neighbour found in the order west, east, north,
        // south, below, and 0 if none is solid. For example, a block with solid blocks to its east
        // and below returns 2, since east is tested before down. Relies on isSolid, so an instance
        // must have been constructed first.
        if(isSolid(b.getRelative(BlockFace.WEST).getType())) return 1;
        
        if(isSolid(b.getRelative(BlockFace.EAST).getType())) return 2;
        
        if(isSolid(b.getRelative(BlockFace.NORTH).getType())) return 3;
        
        if(isSolid(b.getRelative(BlockFace.SOUTH).getType())) return 4;
        
        if(isSolid(b.getRelative(BlockFace.DOWN).getType())) return 5;
        
        return 0;
    }
    
    
    /************ ISSOLID METHODS ************/    
    
    public static boolean isSolidSecond(Material m)
    {
        // Calls Material's own isSolid on m, resolved in selectIsSolidMethod; a failure is logged
        // and counts as not solid.
        try
        {
            return (Boolean)isSolid.invoke(m);
        } catch (Exception ex)
        {
            Logger.getLogger(Reflections.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    public static boolean isSolidFirst(org.bukkit.Material m)
        {        
            // Id-table test used when Material lacks isSolid. Any id above 256 is rejected at
            // once, so id 300 returns false here; otherwise the id must appear in the case list,
            // and an unlisted id such as 8 falls to default.
            if (m.getId() > 256 && m.getId() != 0) return false;
            
            switch (m.getId())
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 12:
                case 13:
                case 7:    
                case 14:
                case 15:
                case 16:
                case 17:                    
                case 18:
                case 19:
                case 20:
                case 21:    
                case 22:
                case 23:
                case 24:
                case 25:   
                case 35:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 47:
                case 48:
                case 49:
                case 57:
                case 52:
                case 54:    
                case 56:
                case 58:
                case 61:
                case 62:
                case 84:
                case 79:    
                case 85:
                case 82:
                case 89:
                case 91:
                case 97:
                case 60:
                case 86:                              
                case 98:
                case 99:
                case 88:
                case 87:
                case 80:  
                case 73:
                case 74:
                case 101:
                case 102:
                case 110:
                case 112:
                case 121:
                case 113:
                case 103:
                case 95:                
                case 100:
                case 123:
                case 124:
                case 125:
                case 126:
                case 129:
                case 130:
                case 133:
                case 137:
                case 138:
                case 139:
                case 145:
                    return true;
                    
                default: return false;
            }
        }
 }
