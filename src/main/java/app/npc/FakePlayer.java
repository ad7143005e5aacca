/*
 * Builds raw protocol packets that make one client see a player entity that is never added to the
 * server's world. Each instance keeps a random entity id, a new profile with the given name and a
 * last-known location. Each packet method sends only to the Player passed in. spawn must come
 * first: it adds the profile to the tab list, sends the spawn packet with metadata and facing,
 * then removes the tab entry after 30 ticks. teleport and sendLook move and turn the entity, and
 * despawn destroys it; fields are set by name through the NpcPacketBase helpers.
 */
package app.npc;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.DataWatcher;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.MathHelper;
import net.minecraft.server.v1_8_R3.PacketPlayOutAnimation;
import net.minecraft.server.v1_8_R3.PacketPlayOutBed;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntity;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityEquipment;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityHeadRotation;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityStatus;
import net.minecraft.server.v1_8_R3.PacketPlayOutEntityTeleport;
import net.minecraft.server.v1_8_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerInfo;
import net.minecraft.server.v1_8_R3.WorldSettings;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.util.CraftChatMessage;
import org.bukkit.entity.Player;

import app.plugin.AuraPlugin;

public class FakePlayer extends NpcPacketBase {

    private int entityId;
    private Location location;
    private GameProfile profile;

    public FakePlayer(String name, Location location) {
        // Ids fall in 2000 to 3000. For example, random 0.4321 gives ceil(432.1) = 433, so the id
        // is 2433.
        this.entityId = (int) Math.ceil(Math.random() * 1000) + 2000;
        profile = new GameProfile(UUID.randomUUID(), name);
        // The location is cloned, so later changes to the caller's Location do not move this
        // stored copy.
        this.location = location.clone();
    }

    /**
     * Returns the UUID that Bukkit reports for the name as 32 characters, with the dashes
     * stripped.
     */
    public static String getOfflineUuid(final String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId().toString().replace("-", "");
    }

    public void playAnimation(Player p, int animation) {
        PacketPlayOutAnimation packet = new PacketPlayOutAnimation();
        setPacketField(packet, "a", entityId);
        setPacketField(packet, "b", (byte) animation);
        sendPacket(packet, p);
    }

    public void sendStatus(Player p, int status) {
        PacketPlayOutEntityStatus packet = new PacketPlayOutEntityStatus();
        setPacketField(packet, "a", entityId);
        setPacketField(packet, "b", (byte) status);
        sendPacket(packet, p);
    }

    public void sendEquipment(Player p, int slot, ItemStack itemstack) {
        PacketPlayOutEntityEquipment packet = new PacketPlayOutEntityEquipment();
        setPacketField(packet, "a", entityId);
        setPacketField(packet, "b", slot);
        setPacketField(packet, "c", itemstack);
        sendPacket(packet, p);
    }

    public void setSleeping(Player p, boolean state) {
        // When true, a bed block is shown to every online player at (1,1,1) in the fake player's
        // world, the bed packet points the entity there, and the entity is raised 0.3. When false,
        // it plays animation 2 and lowers the entity 0.3. Because teleport stores each new spot,
        // alternating calls return the entity to its height, for example y 64 to 64.3 and back to
        // 64.0.
        if (state) {
            Location bedLocation = new Location(location.getWorld(), 1, 1, 1);
            PacketPlayOutBed packet = new PacketPlayOutBed();
            setPacketField(packet, "a", entityId);
            setPacketField(packet, "b", new BlockPosition(bedLocation.getX(), bedLocation.getY(), bedLocation.getZ()));
            for (Player pl : Bukkit.getOnlinePlayers()) {
                pl.sendBlockChange(bedLocation, Material.BED_BLOCK, (byte) 0);
            }
            sendPacket(packet, p);
            teleport(p, location.clone().add(0, 0.3, 0));
        } else {
            playAnimation(p, 2);
            teleport(p, location.clone().subtract(0, 0.3, 0));
        }
    }

    public void spawn(Player p) {
        PacketPlayOutNamedEntitySpawn packet = new PacketPlayOutNamedEntitySpawn();
        setPacketField(packet, "a", entityId);
        setPacketField(packet, "b", profile.getId());
        setPacketField(packet, "c", toFixedPosition(location.getX()));
        setPacketField(packet, "d", toFixedPosition(location.getY()));
        setPacketField(packet, "e", toFixedPosition(location.getZ()));
        setPacketField(packet, "f", toPackedAngle(location.getYaw()));
        setPacketField(packet, "g", toPackedAngle(location.getPitch()));

        setPacketField(packet, "h", 0);

        DataWatcher w = new DataWatcher(null);
        w.a(6, 20.0F);

        // The tab-list entry is sent before the spawn packet, so the client already knows the
        // profile when the spawn arrives.
        addToTabList(p);

        w.a(10, (byte) 127);
        setPacketField(packet, "i", w);
        sendPacket(packet, p);
        // Facing is sent again after the spawn, so the separate head rotation matches the body's
        // yaw.
        sendLook(p, location.getYaw(), location.getPitch());
        // The tab-list entry is only needed for the spawn to show the player model
        Bukkit.getScheduler().runTaskLater(AuraPlugin.plugin, new Runnable() {
            @Override
            public void run() {
                removeFromTabList(p);
            }
        }, 30);
    }

    /**
     * Sends the move and then a look with the target's yaw and pitch. It stores a clone, so
     * setSleeping offsets from the latest spot. The parameter shadows the field, so the last line
     * needs this.location.
     */
    public void teleport(Player p, Location location) {
        PacketPlayOutEntityTeleport packet = new PacketPlayOutEntityTeleport();
        setPacketField(packet, "a", entityId);
        setPacketField(packet, "b", toFixedPosition(location.getX()));
        setPacketField(packet, "c", toFixedPosition(location.getY()));
        setPacketField(packet, "d", toFixedPosition(location.getZ()));
        setPacketField(packet, "e", toPackedAngle(location.getYaw()));
        setPacketField(packet, "f", toPackedAngle(location.getPitch()));
        sendPacket(packet, p);
        sendLook(p, location.getYaw(), location.getPitch());
        this.location = location.clone();
    }

    public void sendLook(Player p, float yaw, float pitch) {
        // Body look and head rotation are two separate packets, and both carry the same packed
        // yaw.
        PacketPlayOutEntity.PacketPlayOutEntityLook packet = new PacketPlayOutEntity.PacketPlayOutEntityLook(entityId,
                toPackedAngle(yaw), toPackedAngle(pitch), true);
        PacketPlayOutEntityHeadRotation packetHead = new PacketPlayOutEntityHeadRotation();
        setPacketField(packetHead, "a", entityId);
        setPacketField(packetHead, "b", toPackedAngle(yaw));
        sendPacket(packet, p);
        sendPacket(packetHead, p);
    }

    public void despawn(Player p) {
        // Also removes the tab entry, which matters when despawn runs before spawn's 30-tick
        // removal.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entityId);
        removeFromTabList(p);
        sendPacket(packet, p);
    }

    public void addToTabList(Player p) {
        PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo();
        // The entry uses the profile, and its display name is the first component of the array
        // that CraftChatMessage.fromString returns.
        PacketPlayOutPlayerInfo.PlayerInfoData data = packet.new PlayerInfoData(profile, 1, WorldSettings.EnumGamemode.NOT_SET,
                CraftChatMessage.fromString(profile.getName())[0]);
        // The packet's own list in field b is fetched, filled with this one entry, and set back
        // together with the ADD_PLAYER action.
        List<PacketPlayOutPlayerInfo.PlayerInfoData> players = (List<PacketPlayOutPlayerInfo.PlayerInfoData>) getPacketField(packet, "b");
        players.add(data);
        setPacketField(packet, "a", PacketPlayOutPlayerInfo.EnumPlayerInfoAction.ADD_PLAYER);
        setPacketField(packet, "b", players);
        sendPacket(packet, p);
    }

    public void removeFromTabList(Player p) {
        PacketPlayOutPlayerInfo packet = new PacketPlayOutPlayerInfo();
        // The entry is built the same way as in addToTabList, but the action is REMOVE_PLAYER.
        PacketPlayOutPlayerInfo.PlayerInfoData data = packet.new PlayerInfoData(profile, 1, WorldSettings.EnumGamemode.NOT_SET,
                CraftChatMessage.fromString(profile.getName())[0]);
        List<PacketPlayOutPlayerInfo.PlayerInfoData> players = (List<PacketPlayOutPlayerInfo.PlayerInfoData>) getPacketField(packet, "b");
        players.add(data);

        setPacketField(packet, "a", PacketPlayOutPlayerInfo.EnumPlayerInfoAction.REMOVE_PLAYER);
        setPacketField(packet, "b", players);
        sendPacket(packet, p);
    }

    // Protocol positions are fixed-point with 5 fractional bits
    public int toFixedPosition(double pos) {
        // For example, 10.5 * 32 = 336. floor rounds negatives down, so -0.1 gives -3.2 and then
        // -4, not -3.
        return MathHelper.floor(pos * 32.0D);
    }

    public int getEntityId() {
        return entityId;
    }

    // Angles are sent as 1/256 of a full turn
    public byte toPackedAngle(float angle) {
        // For example, 90 degrees gives 64. 270 degrees gives 192, which the byte cast wraps to
        // -64, the same turn.
        return (byte) (angle * 256.0F / 360.0F);
    }

}
