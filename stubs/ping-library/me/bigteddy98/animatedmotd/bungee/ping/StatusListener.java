/*
 * Stand-in for the ping library's StatusListener, which no registry serves: what answers each
 * server-list ping. PingManager calls update() once a ping.
 */
package me.bigteddy98.animatedmotd.bungee.ping;

public interface StatusListener
{
	ServerData update();
}
