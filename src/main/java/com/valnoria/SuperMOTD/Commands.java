package com.valnoria.SuperMOTD;

import me.bigteddy98.animatedmotd.bungee.ping.PingManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

/**
 * /smotd reload re-reads config.yml; /smotd reload fix also sets AutoFixGifs, so frames that are
 * not 64x64 are resized instead of skipped.
 */
public class Commands extends Command
{
	private static SuperMOTD plugin;
	public Commands()
	{
		super("smotd");
		plugin = SuperMOTD.plugin;
	}
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args)
	{
		if(args.length == 1 && args[0].equalsIgnoreCase("reload") || args.length == 2 && args[0].equalsIgnoreCase("reload") && args[1].equalsIgnoreCase("fix"))
		{
			if(args.length == 2)
			{
				plugin.config.set("AutoFixGifs", true);
				plugin.saveConfig();
			}
			plugin.reload();
			// A PingHandler copies the variables and scrollers only when it is made.
			PingManager.setPingManager(PingHandler.class);
			sender.sendMessage("§aConfig reloaded.");
		}
		else
		{
			sender.sendMessage("§cUsage: /smotd reload [fix]");
		}
	}
}
