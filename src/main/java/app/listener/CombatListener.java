/*
 * Watches entity damage and, on a player's first hit, shows only that player a fake player three
 * blocks above them for 40 ticks, moving it with them every 15 ticks. On join it adds a packet
 * reader to the player's connection, so attacks on that fake player can be seen. The static map
 * ties each engaged player to their current fake player and is read from the network thread. The
 * list allows one fake player per player at a time.
 */
package app.listener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import app.npc.FakePlayer;
import app.npc.PacketInjector;
import app.plugin.AuraPlugin;

public class CombatListener implements Listener {

    /**
     * A player is added on their first hit and removed by the 40-tick task, so further hits in
     * that window spawn nothing new.
     */
    ArrayList<Player> engagedPlayers = new ArrayList<Player>();

    // Each engaged player's fake player; read by PacketInjector on the netty thread
    public static Map<Player, FakePlayer> npcs = new ConcurrentHashMap<Player, FakePlayer>();

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e){
        Player p = e.getPlayer();
        PacketInjector injector = new PacketInjector(p);
        injector.inject();
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent e){
        if(e.getDamager() instanceof Player){
            Player p = (Player) e.getDamager();

            if(!engagedPlayers.contains(p)){
                // Shows a fake player above the attacker for a short time; hits on it are reported by PacketInjector
                FakePlayer npc = new FakePlayer(p.getName(), p.getLocation().add(0, 3, 0));
                npcs.put(p, npc);
                engagedPlayers.add(p);
                npc.spawn(p);
                // Every 15 ticks, starting at tick 15, this plays animation 1 and moves the fake
                // player back above the player's current spot. The guard skips this once the
                // player has left the list.
                BukkitTask follow = new BukkitRunnable(){
                    @Override
                    public void run() {
                        if(engagedPlayers.contains(p)){
                            npc.playAnimation(p, 1);
                            npc.teleport(p, p.getLocation().add(0, 3, 0));
                        }
                    }
                }.runTaskTimer(AuraPlugin.plugin, 15, 15);
                // After 40 ticks the follow task has run at ticks 15 and 30. It is then cancelled,
                // the player is freed for a new fake player, and the fake player is destroyed on
                // their client.
                new BukkitRunnable(){
                    @Override
                    public void run() {
                        follow.cancel();
                        engagedPlayers.remove(p);
                        npcs.remove(p);
                        npc.despawn(p);
                    }
                }.runTaskLater(AuraPlugin.plugin, 40);
            }
        }
    }

}
