package app;

import static org.mockito.Mockito.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.logging.Logger;

import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketPlayInUseEntity.EnumEntityUseAction;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The server's part, played with the Spigot 1.8.8 jar's own plug-in loader, event bus and scheduler, with Mockito
 * stand-ins (MockPlayer) for the players and their connections; the real server is not started, as it runs only
 * once its operator accepts Mojang's EULA. It loads and enables target/AuraPlugin.jar, then, for each player named
 * on the command line, joins the player, has it hit a zombie, runs 20 ticks, has its client attack the fake player
 * it was shown, runs 25 more ticks, and prints every packet and chat line that the player received.
 */
public class ExampleServer {

    static final Server server = mock(CraftServer.class);
    static final CraftScheduler scheduler = new CraftScheduler();
    /**
     * Shared by all players, so tick numbers keep rising from one player to the next.
     */
    static int tick = 0;

    public static void main(String[] args) throws Exception {
        when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
        when(server.getScheduler()).thenReturn(scheduler);
        Bukkit.setServer(server);
        // The real Bukkit plug-in manager; registerInterface lets loadPlugin open .jar files with
        // JavaPluginLoader.
        SimplePluginManager pluginManager = new SimplePluginManager(server, new SimpleCommandMap(server));
        pluginManager.registerInterface(JavaPluginLoader.class);
        when(server.getPluginManager()).thenReturn(pluginManager);
        // The path is relative to the working directory, so the jar must already be built there.
        pluginManager.enablePlugin(pluginManager.loadPlugin(new File("target/AuraPlugin.jar")));
        // Sets the current tick to 0 before anyone joins, so the plugin's delays count from there.
        scheduler.mainThreadHeartbeat(tick);
        // Field a of NamedEntitySpawn holds the spawned entity's id.
        Field spawnedId = PacketPlayOutNamedEntitySpawn.class.getDeclaredField("a");
        spawnedId.setAccessible(true);

        for (String name : args.length > 0 ? args : new String[] { "Steve" }) {
            MockPlayer client = new MockPlayer(name, 100.5, 64, -20.25);
            System.out.println("== tick " + tick + ": " + name + " joins at (100.5, 64, -20.25) and hits a zombie");
            pluginManager.callEvent(new PlayerJoinEvent(client.player, name + " joined the game"));
            pluginManager.callEvent(new EntityDamageByEntityEvent(client.player, mock(Zombie.class), DamageCause.ENTITY_ATTACK, 1));
            // Stays -1 if no fake player was spawned; with several spawns, the last one wins.
            int entityId = -1;
            for (Packet<?> packet : client.packets) {
                if (packet instanceof PacketPlayOutNamedEntitySpawn) {
                    entityId = spawnedId.getInt(packet);
                }
            }
            // The join and hit packets print at tick 0, before any tick runs.
            print(client);
            runTicks(client, 20);
            System.out.println("tick " + tick + ": " + name + "'s client attacks entity " + entityId);
            client.use(entityId, EnumEntityUseAction.ATTACK);
            print(client);
            runTicks(client, 25);
        }
    }

    static void runTicks(MockPlayer client, int ticks) throws IllegalAccessException {
        for (int i = 0; i < ticks; i++) {
            // Pre-increment, so no tick number is run twice.
            scheduler.mainThreadHeartbeat(++tick);
            print(client);
        }
    }

    // Prints and forgets what the player has received: each packet with its fields, and each chat line
    static void print(MockPlayer client) throws IllegalAccessException {
        for (Packet<?> packet : client.packets) {
            StringBuilder line = new StringBuilder("tick " + tick + ": " + packet.getClass().getSimpleName());
            // Walks up to Object so inherited fields print too, which NpcPacketBase.getPacketField
            // would miss.
            for (Class<?> c = packet.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields belong to the class, not to this packet.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        Object value = field.get(packet);
                        line.append(' ').append(field.getName()).append('=')
                                .append(value instanceof int[] ? Arrays.toString((int[]) value) : value);
                    }
                }
            }
            System.out.println(line);
        }
        for (String message : client.messages) {
            System.out.println("tick " + tick + ": chat \"" + message + "\"");
        }
        // Cleared so each packet and chat line prints once, at the tick it arrived.
        client.packets.clear();
        client.messages.clear();
    }

}
