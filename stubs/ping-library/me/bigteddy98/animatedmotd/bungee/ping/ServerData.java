/*
 * Stand-in for the ping library's ServerData, which no registry serves: one ping's answer, as
 * StatusListener.update() builds it and PingManager writes it into the proxy's response.
 */
package me.bigteddy98.animatedmotd.bungee.ping;

import java.awt.image.BufferedImage;
import java.util.List;

public class ServerData
{
	final String line1;
	final String line2;
	final BufferedImage icon;
	final int protocol;
	final String playerCount;
	final List<String> hover;

	public ServerData(String line1, String line2, BufferedImage icon, int protocol, String playerCount, List<String> hover)
	{
		this.line1 = line1;
		this.line2 = line2;
		this.icon = icon;
		this.protocol = protocol;
		this.playerCount = playerCount;
		this.hover = hover;
	}
}
