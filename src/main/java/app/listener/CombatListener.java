package app.listener;

import java.util.ArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

import app.npc.FakePlayer;
import app.npc.PacketInjector;
import app.plugin.AuraPlugin;

public class CombatListener implements Listener {

    ArrayList<Player> engagedPlayers = new ArrayList<Player>();

    public static FakePlayer npc;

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
                npc = new FakePlayer(p.getName(), p.getLocation().add(0, 3, 0));
                engagedPlayers.add(p);
                npc.spawn(p);
                new BukkitRunnable(){
                    @Override
                    public void run() {
                        if(engagedPlayers.contains(p)){
                            npc.playAnimation(p, 1);
                            npc.teleport(p, p.getLocation().add(0, 3, 0));
                        }
                    }
                }.runTaskTimer(AuraPlugin.plugin, 15, 15);
                new BukkitRunnable(){
                    @Override
                    public void run() {
                        engagedPlayers.remove(p);
                        npc.despawn(p);
                    }
                }.runTaskLater(AuraPlugin.plugin, 40);
            }
        }
    }

}
