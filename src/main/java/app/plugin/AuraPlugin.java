/*
 * Plugin entry point: on enable it stores itself in the static plugin field used to schedule
 * tasks, then registers the combat listener.
 */
package app.plugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import app.listener.CombatListener;

public class AuraPlugin extends JavaPlugin {

    public static AuraPlugin plugin;

    @Override
    public void onEnable() {

        PluginManager pm = Bukkit.getPluginManager();

        plugin = this;

        pm.registerEvents(new CombatListener(), this);
    }
}
