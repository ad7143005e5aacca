package app;

import static org.mockito.Mockito.*;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.NetworkManager;
import net.minecraft.server.v1_8_R3.Packet;
import net.minecraft.server.v1_8_R3.PacketDataSerializer;
import net.minecraft.server.v1_8_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;

/**
 * Mockito stand-in for a connected player: a CraftPlayer standing at (x, y, z) whose connection records
 * the packets and chat lines the server sends it, and whose netty channel is a real EmbeddedChannel
 * holding a handler named "decoder", as in the server's pipeline.
 */
public class MockPlayer {

    public final CraftPlayer player = mock(CraftPlayer.class);
    /**
     * A real netty channel, so pipeline changes and inbound packets behave as they do in netty.
     */
    public final EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
    public final List<Packet<?>> packets = new ArrayList<Packet<?>>();
    public final List<String> messages = new ArrayList<String>();

    public MockPlayer(String name, double x, double y, double z) throws Exception {
        // Named "decoder" because the injector places itself right after that handler.
        channel.pipeline().addFirst("decoder", new ChannelInboundHandlerAdapter());
        NetworkManager networkManager = mock(NetworkManager.class);
        networkManager.channel = channel;
        PlayerConnection connection = mock(PlayerConnection.class);
        // setAccessible lets Field.set write the field even if it is final.
        Field field = PlayerConnection.class.getField("networkManager");
        field.setAccessible(true);
        field.set(connection, networkManager);
        // Records every packet sent to this player, in order.
        doAnswer(i -> packets.add(i.getArgument(0))).when(connection).sendPacket(any());
        EntityPlayer handle = mock(EntityPlayer.class);
        handle.playerConnection = connection;
        when(player.getHandle()).thenReturn(handle);
        when(player.getName()).thenReturn(name);
        when(player.getDisplayName()).thenReturn(name);
        // A new Location on each call, so a caller that moves the one it gets cannot move the
        // player.
        when(player.getLocation()).thenAnswer(i -> new Location(null, x, y, z));
        doAnswer(i -> messages.add(i.getArgument(0))).when(player).sendMessage(anyString());
    }

    /** The player's client uses an entity: the packet is read from its bytes, as the server's decoder does, and passed up the channel. */
    public void use(int entityId, PacketPlayInUseEntity.EnumEntityUseAction action) throws IOException {
        PacketDataSerializer bytes = new PacketDataSerializer(Unpooled.buffer());
        // Entity id as a VarInt, then the action, in the order the packet reads them.
        bytes.b(entityId);
        bytes.a(action);
        PacketPlayInUseEntity packet = new PacketPlayInUseEntity();
        packet.a(bytes);
        // Passes through "decoder" and any injected handler; whatever reaches the end can be read
        // with readInbound.
        channel.writeInbound(packet);
    }

}
