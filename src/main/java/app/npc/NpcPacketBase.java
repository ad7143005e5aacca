/*
 * Reads and writes a packet object's fields by name through reflection, and sends a packet down a
 * player's server connection. Both field helpers see only fields declared by the object's own
 * class, not inherited ones.
 */
package app.npc;

import java.lang.reflect.Field;

import net.minecraft.server.v1_8_R3.Packet;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class NpcPacketBase {

    public void setPacketField(Object obj, String name, Object value) {
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the field cannot be found or read, so a missing field and a stored null
     * look the same.
     */
    public Object getPacketField(Object obj, String name) {
        try {
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public void sendPacket(Packet<?> packet, Player p) {
        ((CraftPlayer) p).getHandle().playerConnection.sendPacket(packet);
    }

}
