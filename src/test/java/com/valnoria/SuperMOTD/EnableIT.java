/*
 * Starts the built jar in an empty plugins folder and checks that the first enable writes a
 * default config.yml, registers smotd and answers a ping from those defaults. The icon is written
 * before start, because the StandInProxy constructor enables the plug-in at once and throws if any
 * plug-in failed.
 */
package com.valnoria.SuperMOTD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.api.ServerPing;
import standin.StandInProxy;

/**
 * A first run: the built jar in an empty plugins folder, with only the icon that the default
 * config names.
 */
class EnableIT
{
	/**
	 * A folder of its own, because start copies the jar with Files.copy, which throws if
	 * SuperMOTD.jar is already there.
	 */
	@TempDir
	static Path plugins;

	@Test
	void firstRunWritesTheDefaultConfigAndAnswersPingsFromIt() throws IOException
	{
		File data = plugins.resolve("SuperMOTD").toFile();
		data.mkdirs();
		ImageIO.write(PingIT.image(64, Color.WHITE), "png", new File(data, "icon.png"));
		StandInProxy proxy = PingIT.start(plugins);
		String config = new String(Files.readAllBytes(new File(data, "config.yml").toPath()), StandardCharsets.UTF_8);
		assertTrue(config.contains("Welcome to %server%"), config);
		assertTrue(proxy.getPluginManager().isExecutableCommand("smotd", proxy.getConsole()));
		ServerPing ping = proxy.ping();
		String description = ping.getDescriptionComponent().toPlainText();
		assertTrue(description.matches("(?s).*(Welcome to Valnoria|New season|now open|come and play).*\n.*(Launch in|Join us today!).*"), description);
		// 100 must come from the plug-in, since the proxy's own answer carries protocol 767.
		assertEquals(100, ping.getVersion().getProtocol());
	}
}
