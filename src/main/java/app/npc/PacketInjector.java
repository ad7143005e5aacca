/*
 * Adds a handler to one player's netty pipeline right after the decoder. Each decoded incoming
 * packet goes through onPacket on the network thread and then continues unchanged. onPacket picks
 * out use-entity packets aimed at the player's current fake player from CombatListener.npcs, and
 * for an attack it messages the player. uninject removes the handler by name.
 */
package app.npc;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_8_R3.Packet;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

import app.listener.CombatListener;

public class PacketInjector extends NpcPacketBase {

    Player player;
    Channel channel;

    public PacketInjector(Player player) {
        this.player = player;
    }

    public void inject() {
        channel = ((CraftPlayer) player).getHandle().playerConnection.networkManager.channel;
        channel.pipeline().addAfter("decoder", "PacketInjector", new MessageToMessageDecoder<Packet<?>>() {
            @Override
            protected void decode(ChannelHandlerContext channelHandlerContext, Packet<?> packet, List<Object> list) throws Exception {
                // The packet is passed on before it is inspected, so the server still handles it
                // and onPacket only observes.
                list.add(packet);
                onPacket(packet);
            }
        });
    }

    public void uninject() {
        // The name check makes repeated calls do nothing.
        if (channel.pipeline().get("PacketInjector") != null) {
            channel.pipeline().remove("PacketInjector");
        }
    }

    // Attacking the fake player is reported as killaura
    public void onPacket(Packet<?> packet) {
        // The packet type is matched by its simple class name, ignoring case.
        if (packet.getClass().getSimpleName().equalsIgnoreCase("PacketPlayInUseEntity")) {
            int id = (int) getPacketField(packet, "a");
            FakePlayer npc = CombatListener.npcs.get(player);
            if (npc != null && npc.getEntityId() == id) {
                if (getPacketField(packet, "action").toString().equalsIgnoreCase("ATTACK")) {
                    // The message goes only to the attacking player.
                    player.sendMessage(ChatColor.RED + player.getDisplayName() + ": " + ChatColor.RED + "Killaura [0]");
                }
            }
        }
    }

}
