/*
 * Stand-in for the ping library's PingManager, which no registry serves: answers every
 * server-list ping through the StatusListener last handed to setPingManager, by way of the
 * BungeeCord API's ProxyPingEvent.
 */
package me.bigteddy98.animatedmotd.bungee.ping;

import java.util.UUID;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public class PingManager implements Listener
{
	private static StatusListener listener;
	private static boolean registered = false;

	/**
	 * Makes a new instance of the class, in place of any earlier one. The listener is registered
	 * once, for the plug-in whose class loader loaded the class.
	 */
	public static void setPingManager(Class<? extends StatusListener> type)
	{
		try
		{
			listener = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException(e);
		}
		if(!registered)
		{
			for(Plugin plugin : ProxyServer.getInstance().getPluginManager().getPlugins())
			{
				if(plugin.getClass().getClassLoader() == type.getClassLoader())
				{
					ProxyServer.getInstance().getPluginManager().registerListener(plugin, new PingManager());
					registered = true;
				}
			}
		}
	}

	/**
	 * %COUNT% and %MAX% in the player-count text become the response's online and max counts.
	 */
	@EventHandler
	public void onPing(ProxyPingEvent event)
	{
		ServerData data = listener.update();
		ServerPing response = event.getResponse();
		response.setDescriptionComponent(TextComponent.fromLegacy(data.line1 + "\n" + data.line2));
		response.setFavicon(Favicon.create(data.icon));
		String text = data.playerCount.replace("%COUNT%", Integer.toString(response.getPlayers().getOnline()));
		text = text.replace("%MAX%", Integer.toString(response.getPlayers().getMax()));
		response.setVersion(new ServerPing.Protocol(text, data.protocol));
		ServerPing.PlayerInfo[] sample = new ServerPing.PlayerInfo[data.hover.size()];
		for(int i = 0; i < sample.length; i++)
		{
			sample[i] = new ServerPing.PlayerInfo(data.hover.get(i), new UUID(0, 0));
		}
		response.getPlayers().setSample(sample);
	}
}
