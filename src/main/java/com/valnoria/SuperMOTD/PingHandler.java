/*
 * Builds each server-list ping response. update() picks a MOTD line pair, hover lines, an icon
 * frame and a player-count text from the plugin's loaded config, and expands their placeholders
 * through replace(). replace() inserts scroller frames, variable texts, event countdowns and count
 * tokens, and it recurses into each variable's text so that nested placeholders also expand.
 * Separate per-variable cursor maps keep the rotation positions for the MOTD lines, the hover and
 * the player count. The two scroller flags are shared by every replace() call within one ping, so
 * update() must reset scrollerNext before its first replace().
 */
package com.valnoria.SuperMOTD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.bigteddy98.animatedmotd.bungee.Scroller;
import me.bigteddy98.animatedmotd.bungee.ping.ServerData;
import me.bigteddy98.animatedmotd.bungee.ping.StatusListener;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PingHandler implements StatusListener
{
	/**
	 * Copied from SuperMOTD.plugin in the constructor; all config lists and maps are read through
	 * it.
	 */
	private static SuperMOTD plugin;
	/**
	 * Advanced before use, so the first ping shows image index 1, or 0 when there is only one
	 * image.
	 */
	int currentImage = 0;
	int online = 0;
	/**
	 * Rotation cursor per variable for the MOTD lines; hoverPlace and onlinePlace keep their own
	 * cursors so hover and player-count use never shift this one.
	 */
	HashMap<String, Integer> variables = new HashMap<String, Integer>();
	HashMap<String, Integer> hoverPlace = new HashMap<String, Integer>();
	HashMap<String, Integer> onlinePlace = new HashMap<String, Integer>();
	/**
	 * Fixed text for each non-multi variable, drawn once at construction and reused on every ping.
	 */
	HashMap<String, String> finalText = new HashMap<String, String>();
	HashMap<String, Scroller> scrollers = new HashMap<String, Scroller>();
	HashMap<String, String> scrollerTexts = new HashMap<String, String>();
	
	/**
	 * True until the first replace() of a ping consumes it.
	 */
	boolean scrollerNext = true;
	//Toggled every ping; scrollers only advance while this is false
	boolean holdScrollers = true;
	/**
	 * Starts every configured variable's three cursors at 0 and builds one Scroller per configured
	 * scroller name from its text and length.
	 */
	public PingHandler()
	{
		plugin = SuperMOTD.plugin;
		for(String key : plugin.variables.keySet())
		{
			variables.put(key, 0);
			hoverPlace.put(key, 0);
			onlinePlace.put(key, 0);
		}
		for(String key : plugin.variables.keySet())
		{
			if(!plugin.variables.get(key).isMulti())
			{
				// An empty text list gives random(0, -1), which makes nextInt(0) throw
				// IllegalArgumentException.
				finalText.put(key, plugin.variables.get(key).getText().get(random(0, plugin.variables.get(key).getText().size() - 1)));
			}
		}
		for(String key : plugin.scrollers)
		{
			scrollers.put(key, new Scroller(plugin.config.getString("Scrollers." + key + ".text"), plugin.config.getInt("Scrollers." + key + ".length"), 5, '&'));
		}
	}
	public ServerData update()
	{
		// Flipped first, so scrollers advance on every other ping.
		holdScrollers = !holdScrollers;
		currentImage++;
		if(currentImage >= plugin.images.size())
			currentImage = 0;
		online++;
		if(online >= plugin.online.size())
			online = 0;
		// Only the first replace() of a ping may advance scrollers, so both lines and the hover
		// show the same scroller frame. holdScrollers starts true, so the first ping advances and
		// fills scrollerTexts before any read; a null there would make String.replace throw.
		scrollerNext = true;
		// Placeholders are expanded first, so the $center$ and $cut$ markers measure the final
		// text.
		String line1 = replace(plugin.line1.get(random(0, plugin.line1.size() -1)), false, false);
		// The body may not hold a character directly followed by '$', which keeps a match from
		// running past the first closing )$.
		Pattern p = Pattern.compile("\\$center\\(((?:.(?!\\$))+)\\)\\$");
		Matcher m = p.matcher(line1);
		while(m.find())
		{
			// Example: 20 visible characters give extra = 20, so the loop adds 19 spaces on each
			// side, 58 in total; bodies over 58 characters get no padding.
			int extra = (60 - ChatColor.stripColor(m.group(1)).length())/2;
			String spacing = "";
			for(int i = 0; i < extra-1; i++)
			{
				spacing += " ";
			}
			// The matcher keeps scanning the old string, and replace() swaps every identical
			// marker at once, so a repeated match finds nothing left to swap.
			line1 = line1.replace(m.group(), spacing + m.group(1) + spacing);
		}
		p = Pattern.compile("\\$cut\\(((?:.(?!\\$))+),(\\d+)\\)\\$");
		m = p.matcher(line1);
		while(m.find())
		{
			line1 = line1.replace(m.group(), adjust(m.group(1), Integer.parseInt(m.group(2))));
		}
		// Final cap of 60 visible characters; color codes are not counted.
		if(ChatColor.stripColor(line1).length() > 60)
		{
			line1 = adjust(line1, 60);
		}
		
		String line2 = replace(plugin.line2.get(random(0, plugin.line2.size() -1)), false, false);
		p = Pattern.compile("\\$center\\(((?:.(?!\\$))+)\\)\\$");
		m = p.matcher(line2);
		while(m.find())
		{
			int extra = (60 - ChatColor.stripColor(m.group(1)).length())/2;
			String spacing = "";
			for(int i = 0; i < extra-1; i++)
			{
				spacing += " ";
			}
			line2 = line2.replace(m.group(), spacing + m.group(1) + spacing);
		}
		p = Pattern.compile("\\$cut\\(((?:.(?!\\$))+),(\\d+)\\)\\$");
		m = p.matcher(line2);
		while(m.find())
		{
			line2 = line2.replace(m.group(), adjust(m.group(1), Integer.parseInt(m.group(2))));
		}
		if(ChatColor.stripColor(line2).length() > 60)
		{
			line2 = adjust(line2, 60);
		}
		List<String> hover = new ArrayList<String>();
		for(String line : plugin.hover)
		{
			String addLine = replace(line, true, false);
			boolean players = false;
			// $players(N,prefix)$ becomes up to N separate hover lines, each made of the expanded
			// prefix plus one player; the rest of that hover line is dropped.
			p = Pattern.compile("\\$players\\((\\d+)\\,((?:.(?!\\$))+)\\)\\$");
			m = p.matcher(addLine);
			// The player snapshot is taken again for each hover line.
			int playercount = plugin.getProxy().getPlayers().size();
			ProxiedPlayer[] onlineplayers = plugin.getProxy().getPlayers().toArray(new ProxiedPlayer[playercount]);
			while(m.find())
			{
				for(int i = 0; i < Integer.parseInt(m.group(1)); i++)
				{
					if(playercount > i)
					{
						hover.add(replace(m.group(2), false, false) + onlineplayers[i]);
					}
				}
				players = true;
			}
			// A players marker with nobody online yields a single fallback line instead.
			if(players && playercount == 0)
			{
				hover.add("§cNo players online");
			}
			if(!players)
			{
				hover.add(addLine);
			}
		}
		// The player-count text rotates its variables on the onlinePlace cursor.
		return new ServerData(line1, line2, plugin.images.get(currentImage), 100, replace(plugin.online.get(online), false, true), hover);
	}
	
	/**
	 * Cuts one character per pass until at most size visible characters remain. Example: "§aHello"
	 * with size 3 becomes "§aHell", then "§aHel", which has 3 visible characters and is returned.
	 */
	public String adjust(String text, int size)
	{
		String s = text;
		if(ChatColor.stripColor(s).length() > size)
		{
			boolean trimmed = false;
			int offset = 1;
			while(!trimmed)
			{
				s = s.substring(0, s.length() - offset);
				// Removes a dangling '§' so that no half color code is left at the end.
				if(s.endsWith("§"))
				{
					s = s.substring(0, s.length() - 1);
				}
				if(ChatColor.stripColor(s).length() <= size)
				{
					trimmed = true;
				}
			}
			return s;
		}
		else
		{
			return s;
		}
	}
	
	/**
	 * Expands in a fixed order: scrollers, variables, event countdowns, {on}/{max}, then '&'
	 * colors. The hover and online flags choose which cursor a sequential variable advances;
	 * nested calls pass false, false and so use the MOTD-line cursor.
	 */
	public String replace(String text, boolean hover, boolean online)
	{
		String s = text;
		for(String scroller : scrollers.keySet())
		{
			// On an advancing ping, the first call pulls next() for every scroller, even scrollers
			// absent from s; later calls reuse the cached frame.
			if(!holdScrollers)
			{
				if(scrollerNext)
				{
					scrollerTexts.put(scroller, scrollers.get(scroller).next());
				}
				if(s.contains("%scroller(" + scroller + ")%"))
				{
					s = s.replace("%scroller(" + scroller + ")%", scrollerTexts.get(scroller));
				}
			}
			else
			{
				if(s.contains("%scroller(" + scroller + ")%"))
				{
					s = s.replace("%scroller(" + scroller + ")%", scrollerTexts.get(scroller));
				}
			}
		}
		if(scrollerNext)
		{
			scrollerNext = false;
		}
		for(String name : variables.keySet())
		{
			if(s.contains("%" + name + "%"))
			{
				// The fixed text is swapped in first, so the branch below has no marker left to
				// replace, but it still advances a cursor when the variable is not random.
				if(this.finalText.containsKey(name))
				{
					s = s.replace("%" + name + "%", replace(this.finalText.get(name), false, false));
				}
				// The cursor moves before the read, so texts [A,B,C] with the cursor at 0 yield B,
				// then C, then A.
				if(!plugin.variables.get(name).isRandom())
				{
					if(hover)
					{
						hoverIncrement(name);
						s = s.replace("%" + name + "%", replace(plugin.variables.get(name).getText().get(hoverPlace.get(name)), false, false));
					}
					else if(online)
					{
						onlineIncrement(name);
						s = s.replace("%" + name + "%", replace(plugin.variables.get(name).getText().get(onlinePlace.get(name)), false, false));
					}
					else
					{
						increment(name);
						s = s.replace("%" + name + "%", replace(plugin.variables.get(name).getText().get(variables.get(name)), false, false));
					}
				}
				else
				{
					s = s.replace("%" + name + "%", replace(plugin.variables.get(name).getText().get(random(0, plugin.variables.get(name).getText().size() - 1)), false, false));
				}
			}
		}
		for(String event : plugin.events.keySet())
		{
			// computeDiff splits the span into whole units, so these are components and not
			// totals: 1 day 3 hours gives %hours% = 3. Each placeholder computes a fresh Date.
			s = s.replace("%days(" + event + ")%", Long.toString(plugin.computeDiff(new Date(), plugin.events.get(event)).get(TimeUnit.DAYS)));
			s = s.replace("%hours(" + event + ")%", Long.toString(plugin.computeDiff(new Date(), plugin.events.get(event)).get(TimeUnit.HOURS)));
			s = s.replace("%minutes(" + event + ")%", Long.toString(plugin.computeDiff(new Date(), plugin.events.get(event)).get(TimeUnit.MINUTES)));
			s = s.replace("%seconds(" + event + ")%", Long.toString(plugin.computeDiff(new Date(), plugin.events.get(event)).get(TimeUnit.SECONDS)));
		}
		s = s.replace("{on}", "%COUNT%");
		s = s.replace("{max}", "%MAX%");
		// Running last also converts '&' codes inside inserted scroller frames.
		s = ChatColor.translateAlternateColorCodes('&', s);
		return s;
	}
	/**
	 * Both bounds are inclusive: random(0, 2) calls nextInt(3) and returns 0, 1 or 2.
	 */
	public int random(int min, int max)
	{
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}
	
	/**
	 * Wraps to 0 when the cursor reaches the text list's size; keys that are not in the map are
	 * ignored.
	 */
	public void onlineIncrement(String key)
	{
		if(onlinePlace.containsKey(key))
		{
			onlinePlace.put(key, onlinePlace.get(key) + 1);
			if(onlinePlace.get(key) == plugin.variables.get(key).getText().size())
			{
				onlinePlace.put(key, 0);
			}
		}
	}
	
	/**
	 * Same wrap rule as onlineIncrement, applied to the hover cursor.
	 */
	public void hoverIncrement(String key)
	{
		if(hoverPlace.containsKey(key))
		{
			hoverPlace.put(key, hoverPlace.get(key) + 1);
			if(hoverPlace.get(key) == plugin.variables.get(key).getText().size())
			{
				hoverPlace.put(key, 0);
			}
		}
	}
	/**
	 * Same wrap rule, applied to the MOTD-line cursor.
	 */
	public void increment(String key)
	{
		if(variables.containsKey(key))
		{
			variables.put(key, variables.get(key) + 1);
			if(variables.get(key) == plugin.variables.get(key).getText().size())
			{
				variables.put(key, 0);
			}
		}
	}
}
