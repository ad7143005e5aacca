/*
 * Exercises the plugin's combat listener, packet injector and fake player against a mocked
 * CraftBukkit server, capturing the packets each MockPlayer receives. Each test gets a fresh
 * CraftScheduler and listener, which setUp binds to the shared server along with a mocked, enabled
 * plugin, so scheduled tasks run only when a test calls mainThreadHeartbeat. The sent helper
 * flattens captured packets into type names and field values, so whole packet sequences are
 * checked in one assertion.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_8_R3.PacketPlayInUseEntity.EnumEntityUseAction;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo.EnumPlayerInfoAction;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo.PlayerInfoData;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.listener.CombatListener;
import app.npc.FakePlayer;
import app.npc.NpcPacketBase;
import app.npc.PacketInjector;
import app.plugin.AuraPlugin;

public class AuraPluginTest {

    /**
     * Static because Bukkit accepts a server only once per JVM; stubs that change per test go in
     * setUp.
     */
    static final Server server = mock(CraftServer.class);
    static {
        when(server.getLogger()).thenReturn(Logger.getLogger("Server"));
        when(server.getPluginManager()).thenReturn(mock(PluginManager.class));
        Bukkit.setServer(server);
    }

    final NpcPacketBase fields = new NpcPacketBase();
    final CraftScheduler scheduler = new CraftScheduler();
    final CombatListener listener = new CombatListener();
    PluginDescriptionFile description;
    MockPlayer steve;

    @BeforeEach
    void setUp() throws Exception {
        description = new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml"));
        when(server.getScheduler()).thenReturn(scheduler);
        // CraftScheduler refuses tasks from a plugin that is not enabled, so the static plugin
        // reference becomes a mock that says it is.
        AuraPlugin.plugin = mock(AuraPlugin.class);
        when(AuraPlugin.plugin.isEnabled()).thenReturn(true);
        when(AuraPlugin.plugin.getDescription()).thenReturn(description);
        // Sets the scheduler's current tick to 0, so tasks scheduled during the test count their
        // delays from tick 0.
        scheduler.mainThreadHeartbeat(0);
        steve = new MockPlayer("Steve", 10.5, 64, -5.25);
    }

    @Test
    void serverLoadsAndEnablesThePlugin() {
        assertEquals("app.plugin.AuraPlugin", description.getMain());
        // A mock calling real methods runs the real onEnable without JavaPlugin's constructor,
        // which expects a plugin class loader.
        AuraPlugin aura = mock(AuraPlugin.class, CALLS_REAL_METHODS);
        aura.onEnable();
        assertSame(aura, AuraPlugin.plugin);
        verify(server.getPluginManager()).registerEvents(any(CombatListener.class), eq(aura));
    }

    @Test
    void joinInjectsAfterDecoderAndHandsPacketsOn() {
        PacketInjector injector = new PacketInjector(steve.player);
        // After inject and uninject no PacketInjector handler may remain; joining must then place
        // it directly after "decoder".
        injector.inject();
        injector.uninject();
        assertNull(steve.channel.pipeline().get("PacketInjector"));
        listener.onPlayerJoin(new PlayerJoinEvent(steve.player, null));
        List<String> names = steve.channel.pipeline().names();
        assertEquals("PacketInjector", names.get(names.indexOf("decoder") + 1));
        PacketPlayInUseEntity packet = new PacketPlayInUseEntity();
        steve.channel.writeInbound(packet);
        assertSame(packet, steve.channel.readInbound());
    }

    @Test
    void hitShowsFakePlayerThatSwingsFollowsAndGoes() throws Exception {
        listener.onEntityDamage(hit(mock(Zombie.class)));
        listener.onEntityDamage(hit(steve.player));
        listener.onEntityDamage(hit(steve.player));
        listener.onEntityDamage(hit(new MockPlayer("Alex", 0, 0, 0).player));
        int id = (int) fields.getPacketField(steve.packets.get(1), "a");
        // EntityLook shows nulls because getPacketField sees only fields its own class declares,
        // and EntityLook declares neither a nor b.
        assertEquals(Arrays.asList("PlayerInfo", EnumPlayerInfoAction.ADD_PLAYER, "Steve", "NamedEntitySpawn", id,
                fields.getPacketField(steve.packets.get(1), "b"), "EntityLook", null, null, "EntityHeadRotation", id, (byte) 0),
                sent(0, 4, "a", "b"));
        // Fixed-point coordinates are blocks times 32: x 10.5 gives 336, z -5.25 gives -168, and y
        // 2144 is 67 blocks, three above Steve's 64.
        assertEquals(Arrays.asList("NamedEntitySpawn", 336, 67 * 32, -168), sent(1, 2, "c", "d", "e"));
        List<Object> ticks = new ArrayList<Object>();
        for (int tick = 1; tick <= 60; tick++) {
            int before = steve.packets.size();
            scheduler.mainThreadHeartbeat(tick);
            if (steve.packets.size() > before) {
                ticks.add(tick);
                ticks.addAll(sent(before, steve.packets.size(), "a", "b"));
            }
        }
        String follow = "Animation, id, 1, EntityTeleport, id, 336, EntityLook, null, null, EntityHeadRotation, id, 0";
        assertEquals("[15, " + follow + ", 30, PlayerInfo, REMOVE_PLAYER, Steve, " + follow
                + ", 40, PlayerInfo, REMOVE_PLAYER, Steve, EntityDestroy, id, null]", ticks.toString().replace("" + id, "id"));
        // An empty queue after tick 60 means every task scheduled for the fake player has finished
        // or been cancelled.
        assertTrue(scheduler.getPendingTasks().isEmpty());
    }

    @Test
    void attackOnTheFakePlayerIsReported() throws Exception {
        listener.onPlayerJoin(new PlayerJoinEvent(steve.player, null));
        listener.onEntityDamage(hit(steve.player));
        listener.onEntityDamage(hit(new MockPlayer("Alex", 0, 0, 0).player));
        int id = (int) fields.getPacketField(steve.packets.get(1), "a");
        steve.use(id, EnumEntityUseAction.INTERACT);
        // An interact on the fake player and an attack on another id stay silent; only an attack
        // on the fake player's own id puts a line in Steve's chat.
        steve.use(id + 1, EnumEntityUseAction.ATTACK);
        assertTrue(steve.messages.isEmpty());
        steve.use(id, EnumEntityUseAction.ATTACK);
        assertEquals(Arrays.asList(ChatColor.RED + "Steve: \u00A7cKillaura [0]"), steve.messages);
    }

    @Test
    void otherFakePlayerCallsSendWhatTheyName() throws Exception {
        MockPlayer alex = new MockPlayer("Alex", 0, 0, 0);
        // doAnswer is used because getOnlinePlayers returns a wildcard-typed collection that
        // thenReturn does not accept.
        doAnswer(i -> Arrays.asList(steve.player, alex.player)).when(server).getOnlinePlayers();
        FakePlayer npc = new FakePlayer("Bot", new Location(null, 1, 64, 3));
        ItemStack helmet = mock(ItemStack.class);
        int id = npc.getEntityId();
        npc.sendStatus(steve.player, 2);
        npc.sendEquipment(steve.player, 4, helmet);
        npc.setSleeping(steve.player, true);
        npc.setSleeping(steve.player, false);
        List<Object> look = Arrays.asList("EntityLook", null, null, null, "EntityHeadRotation", id, (byte) 0, null);
        List<Object> sleeping = new ArrayList<Object>(Arrays.asList("EntityStatus", id, (byte) 2, null, "EntityEquipment", id, 4,
                helmet, "Bed", id, new BlockPosition(1, 1, 1), null, "EntityTeleport", id, 32, 2057));
        sleeping.addAll(look);
        sleeping.addAll(Arrays.asList("Animation", id, 2, null, "EntityTeleport", id, 32, 2048));
        sleeping.addAll(look);
        assertEquals(sleeping, sent(0, steve.packets.size(), "a", "b", "c"));
        for (MockPlayer online : Arrays.asList(steve, alex)) {
            verify(online.player).sendBlockChange(new Location(null, 1, 1, 1), Material.BED_BLOCK, (byte) 0);
        }

        OfflinePlayer offline = mock(OfflinePlayer.class);
        when(offline.getUniqueId()).thenReturn(new UUID(0x0123456789abcdefL, 42));
        when(server.getOfflinePlayer("Steve")).thenReturn(offline);
        // The UUID's two longs print as 32 hex digits without dashes: the low part 42 becomes 2a
        // padded to 16 digits.
        assertEquals("0123456789abcdef000000000000002a", FakePlayer.getOfflineUuid("Steve"));
        // Positions are blocks times 32, cut to an int: -1.5 gives -48 and 10.51 gives 336.32,
        // kept as 336. Angles scale by 256/360, so 90 gives 64 and 270 gives 192, which wraps to
        // -64 as a byte.
        assertEquals(Arrays.asList(-48, 336, (byte) 64, (byte) -64), Arrays.asList(npc.toFixedPosition(-1.5),
                npc.toFixedPosition(10.51), npc.toPackedAngle(90), npc.toPackedAngle(270)));
    }

    EntityDamageByEntityEvent hit(Entity damager) {
        return new EntityDamageByEntityEvent(damager, mock(Entity.class), DamageCause.ENTITY_ATTACK, 1);
    }

    // Each packet that the player got from index `from` to `to`: its class without "PacketPlayOut", then the named fields
    List<Object> sent(int from, int to, String... names) {
        List<Object> sent = new ArrayList<Object>();
        for (Object packet : steve.packets.subList(from, to)) {
            // Drops the 13-character PacketPlayOut prefix, so PacketPlayOutAnimation becomes
            // Animation.
            sent.add(packet.getClass().getSimpleName().substring(13));
            for (String name : names) {
                Object value = fields.getPacketField(packet, name);
                // An int array, as in EntityDestroy, yields its first element, and a list, as in
                // PlayerInfo, its first entry's profile name, so expected lists hold plain values.
                sent.add(value instanceof int[] ? ((int[]) value)[0]
                        : value instanceof List ? ((PlayerInfoData) ((List<?>) value).get(0)).a().getName() : value);
            }
        }
        return sent;
    }

}
