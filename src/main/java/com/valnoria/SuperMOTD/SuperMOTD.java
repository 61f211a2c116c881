/*
 * Proxy plugin that loads config.yml into public lists and maps (MOTD lines, hover lines, icon
 * frames, scrollers, variables, events, player-count texts), which PingHandler reads on each ping.
 * onEnable() publishes the static instance, copies the bundled default config when none exists,
 * loads it through reload(), and registers PingHandler with the ping manager. reload() rebuilds
 * every collection from the file, adding one icon per GIF frame and optionally rescaling images
 * that are not 64x64. computeDiff() breaks a time span into per-unit components for countdown
 * placeholders.
 */
package com.valnoria.SuperMOTD;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import me.bigteddy98.animatedmotd.bungee.ping.PingManager;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class SuperMOTD extends Plugin
{
	File file;
	Configuration config;
	ConfigurationProvider cProvider;
	PingHandler handler;
	public static SuperMOTD plugin;
	public List<String> line1 = new ArrayList<String>();
	public List<String> line2 = new ArrayList<String>();
	public List<String> hover = new ArrayList<String>();
	/**
	 * Filled by reload() with only 64x64 images; PingHandler cycles through them by index.
	 */
	public List<BufferedImage> images = new ArrayList<BufferedImage>();
	public HashMap<String, Date> events = new HashMap<String, Date>();
	public HashMap<String, Variable> variables = new HashMap<String, Variable>();
	public List<String> ignore = new ArrayList<String>();
	public List<String> online = new ArrayList<String>();
	public boolean autoFix;
	public int currentImage = 0;
	public List<String> scrollers = new ArrayList<String>();
	@SuppressWarnings("deprecation")
	@Override
	public void onEnable()
	{
		// Must come before new PingHandler(), whose constructor reads SuperMOTD.plugin.
		plugin = this;
		getProxy().getPluginManager().registerCommand(this, new Commands());
		cProvider = ConfigurationProvider.getProvider(YamlConfiguration.class);
		handler = new PingHandler();
		if(!(getDataFolder().exists()))
        {
                getDataFolder().mkdir();
        }
        file = new File(getDataFolder(), "config.yml");
        if(!(file.exists()))
        {
			try
			{
				// On first start, writes the bundled default config into the data folder.
				Files.copy(getResourceAsStream("config.yml"), file.toPath());
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
        	try
			{
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
        	saveConfig();
			reload();
        }
        else
        {
        	try
			{
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
        	reload();
        }
        saveConfig();
        PingManager.setPingManager(PingHandler.class); 
	}
	
	/**
	 * Frames that are not 64x64 are rescaled when fix is set; otherwise they are logged and left
	 * out, so the list can be shorter than the frame count.
	 */
	public ArrayList<BufferedImage> getFrames(File gif, boolean fix) throws IOException
	{
		ArrayList<BufferedImage> frames = new ArrayList<BufferedImage>();
		    
		ImageReader reader = ImageIO.getImageReadersBySuffix("GIF").next();
	    ImageInputStream in = ImageIO.createImageInputStream(gif);
	    reader.setInput(in);
		getLogger().info("Length: " + reader.getNumImages(true));
		int count = reader.getNumImages(true);
		for(int i = 0; i < count; i++)
		{
			if(reader.read(i).getHeight() == 64 && reader.read(i).getWidth() == 64)
			{
				frames.add(reader.read(i));
			}
			else
			{
				if(fix)
				{
					frames.add(resize(reader.read(i), 64, 64));
				}
				else
				{
					getLogger().info("§cFrame " + (i + 1) + " is not 64x64!");
					getLogger().info("Height: " + reader.read(i).getHeight() + " Width: " + reader.read(i).getWidth());
					getLogger().info("§cDo \"/smotd reload fix\" to fix it!");
				}
			}
		}
		reader.dispose();
		in.close();
		return frames;
	}
	/**
	 * Stretches to exactly newW x newH without keeping the aspect ratio; for example, 128x64
	 * becomes 64x64, squashed horizontally.
	 */
	public static BufferedImage resize(BufferedImage img, int newW, int newH) 
	{ 
	    Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);
	    BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

	    Graphics2D g2d = dimg.createGraphics();
	    g2d.drawImage(tmp, 0, 0, null);
	    g2d.dispose();

	    return dimg;
	} 
	@SuppressWarnings("unused")
	public void increment()
	{
		currentImage++;
		if(currentImage >= images.size())
		{
			currentImage = 0;
		}
	}
	/**
	 * Re-reads config.yml. line1, line2 and online become new lists, while images, scrollers,
	 * variables, events and hover are cleared and refilled in place.
	 */
	@SuppressWarnings("deprecation")
	public void reload()
	{
		try
		{
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		getLogger().info("reloaded");
		line1 = config.getStringList("motd1");
		line2 = config.getStringList("motd2");
		autoFix = config.getBoolean("AutoFixGifs");
		images.clear();
		online = config.getStringList("playercount");
		for(String image : config.getStringList("images"))
		{
			
			File file = new File(getDataFolder(), image);
			try
			{
				// Suffix check is case sensitive. A GIF's frames are added in its place in the list.
				if(image.endsWith("gif"))
				{
					images.addAll(getFrames(file, autoFix));
					getLogger().info("ends with gif");
				}
				else
				{
					if(ImageIO.read(file).getHeight() == 64 && ImageIO.read(file).getWidth() == 64)
					{
						images.add(ImageIO.read(file));
					}
					else
					{
						if(autoFix)
						{
							images.add(resize(ImageIO.read(file), 64, 64));
						}
						else
						{
							getLogger().info("§cFrame " + image + " is not 64x64!");
							getLogger().info("Height: " + ImageIO.read(file).getHeight() + " Width: " + ImageIO.read(file).getWidth());
							getLogger().info("§cDo \"/smotd reload fix\" to fix it!");
						}
					}
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
		this.scrollers.clear();
		for(String scroller : config.getSection("Scrollers").getKeys())
		{
			scrollers.add(scroller);
		}
		this.variables.clear();
		for(String name : config.getSection("variables").getKeys())
		{
			variables.put(name, new Variable(config.getStringList("variables." + name + ".text"), config.getBoolean("variables." + name + ".multi"), config.getBoolean("variables." + name + ".random")));
		}
		events.clear();
		for(String event : config.getSection("events").getKeys())
		{
			// The Date(year, month, day) constructor counts years from 1900 and months from 0, so
			// the configured values are read in those terms.
			events.put(event, new Date(config.getInt("events." + event + ".year"), config.getInt("events." + event + ".month"), config.getInt("events." + event + ".day")));
		}
		hover.clear();
		for(String hoverLine : config.getStringList("HoverLines"))
		{
			hover.add(hoverLine);
		}
	}
	
	/**
	 * Splits date2 - date1 from DAYS down to NANOSECONDS, each unit taking its whole amount and
	 * passing the remainder on. Example: 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second and
	 * 0 for the smaller units. A date2 in the past gives zero or negative values.
	 */
	public Map<TimeUnit,Long> computeDiff(Date date1, Date date2) {

	    long diffInMillies = date2.getTime() - date1.getTime();

	    List<TimeUnit> units = new ArrayList<TimeUnit>(EnumSet.allOf(TimeUnit.class));
	    Collections.reverse(units);

	    Map<TimeUnit,Long> result = new LinkedHashMap<TimeUnit,Long>();
	    long milliesRest = diffInMillies;

	    for ( TimeUnit unit : units ) {

	        long diff = unit.convert(milliesRest,TimeUnit.MILLISECONDS);
	        long diffInMilliesForUnit = unit.toMillis(diff);
	        milliesRest = milliesRest - diffInMilliesForUnit;

	        result.put(unit,diff);
	    }
	    return result;
	}
	
	/**
	 * I/O errors are printed rather than thrown.
	 */
	public void saveConfig()
	{
		try
		{
			cProvider.save(config, file);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
