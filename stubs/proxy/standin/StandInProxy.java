/*
 * Stand-in for BungeeCord, the proxy that loads this plug-in and that no registry serves. It
 * starts every jar of a plugins folder through the API's own PluginManager, as BungeeCord does,
 * then reads console lines from standard input: "ping" is a client's server-list ping, "join NAME"
 * a player coming online, any other line a console command. Only what the API and the plug-in
 * call does work; the rest throws UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer
{
	/**
	 * A fixed maximum; BungeeCord reports the player limit set in its config.
	 */
	public static final int PLAYER_LIMIT = 500;
	private Logger logger = Logger.getLogger("Proxy");
	private File pluginsFolder;
	private PluginManager pluginManager;
	private Map<String, ProxiedPlayer> players = new LinkedHashMap<String, ProxiedPlayer>();
	private CommandSender console = (CommandSender) stub(CommandSender.class, "CONSOLE");
	private boolean failed = false;

	/**
	 * Loads and enables every plug-in in the folder; throws when one failed, which the
	 * PluginManager only logs.
	 */
	public StandInProxy(File pluginsFolder)
	{
		this.pluginsFolder = pluginsFolder;
		ProxyServer.setInstance(this);
		logger.setFilter(record ->
		{
			failed |= record.getThrown() != null;
			return true;
		});
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
		if(failed || pluginManager.getPlugins().size() < pluginsFolder.list((dir, name) -> name.endsWith(".jar")).length)
		{
			throw new IllegalStateException("A plug-in failed to load or enable: see the log");
		}
	}

	public static void main(String[] args) throws IOException
	{
		StandInProxy proxy = new StandInProxy(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null)
		{
			System.out.println("> " + line);
			if(line.equals("ping"))
			{
				print(proxy.ping());
			}
			else if(line.startsWith("join "))
			{
				proxy.join(line.substring(5));
			}
			else if(!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line))
			{
				System.out.println("Command not found");
			}
		}
	}

	/**
	 * The proxy's own answer, passed through ProxyPingEvent as BungeeCord does.
	 */
	public ServerPing ping()
	{
		ServerPing answer = new ServerPing(new ServerPing.Protocol(getName() + " " + getGameVersion(), getProtocolVersion()), new ServerPing.Players(PLAYER_LIMIT, players.size(), null), new TextComponent("A Minecraft proxy"), null);
		// null goes where BungeeCord passes the pinging client's connection, so any listener that
		// reads the connection fails here.
		return pluginManager.callEvent(new ProxyPingEvent(null, answer, (result, error) -> { })).getResponse();
	}

	public void join(String name)
	{
		// Only adds the player to the list; no login events fire, unlike BungeeCord when a player
		// connects.
		players.put(name, (ProxiedPlayer) stub(ProxiedPlayer.class, name));
	}

	private static void print(ServerPing ping)
	{
		System.out.println("description: " + BaseComponent.toLegacyText(ping.getDescriptionComponent()).replace("\n", "\n             "));
		System.out.println("version: " + ping.getVersion().getName() + " (protocol " + ping.getVersion().getProtocol() + ")");
		System.out.println("players: " + ping.getPlayers().getOnline() + "/" + ping.getPlayers().getMax());
		if(ping.getPlayers().getSample() != null)
		{
			for(ServerPing.PlayerInfo info : ping.getPlayers().getSample())
			{
				System.out.println("hover: " + info.getName());
			}
		}
		System.out.println("favicon: " + (ping.getFaviconObject() == null ? "none" : Integer.toHexString(ping.getFaviconObject().getEncoded().hashCode())));
	}

	/**
	 * A player, the console or the proxy's config: its name, every permission, messages printed,
	 * no command logging.
	 */
	private Object stub(Class<?> type, String name)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) ->
		{
			switch(method.getName())
			{
				case "getName":
				case "toString":
					return name;
				case "hasPermission":
					// Grants every permission, players included; BungeeCord gives a player only
					// the permissions of its groups.
					return true;
				case "isLogCommands":
					return false;
				case "sendMessage":
					System.out.println(args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toLegacyText() : args[0] instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) args[0]) : args[0]);
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Override
	public String getName()
	{
		return "StandInProxy";
	}

	@Override
	public String getVersion()
	{
		return "1.0";
	}

	@Override
	public Logger getLogger()
	{
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers()
	{
		return players.values();
	}

	@Override
	public int getOnlineCount()
	{
		return players.size();
	}

	@Override
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@Override
	public File getPluginsFolder()
	{
		return pluginsFolder;
	}

	@Override
	public CommandSender getConsole()
	{
		return console;
	}

	@Override
	public ProxyConfig getConfig()
	{
		// A new object on each call that answers only getName, toString and isLogCommands;
		// BungeeCord returns its loaded config.
		return (ProxyConfig) stub(ProxyConfig.class, "config");
	}

	@Override
	public Collection<String> getDisabledCommands()
	{
		return Collections.emptyList();
	}

	@Override
	public String getGameVersion()
	{
		return "1.21";
	}

	@Override
	public int getProtocolVersion()
	{
		return 767;
	}

	@Override
	public String getTranslation(String name, Object... args)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, ServerInfo> getServers()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop(String reason)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe()
	{
		throw new UnsupportedOperationException();
	}
}
