/*
 * Runs the built jar in one proxy for the whole class and checks the ping answer feature by
 * feature: MOTD lines, icons, player-count text, hover lines, variables, scrollers, countdowns and
 * the reload command. startProxy writes the images and a first config, enables the plug-in and
 * keeps the first ping. After that, each test replaces config.yml through configure, which
 * dispatches the reload. The proxy and plug-in are shared and JUnit fixes no test order, so each
 * test must set every key it relies on beyond BASE. Players joined in one test stay online for the
 * rest.
 */
package com.valnoria.SuperMOTD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.api.ServerPing;
import standin.StandInProxy;

/**
 * The built jar in a stand-in proxy that starts with a config.yml of the test's; each test then
 * writes its own config.yml and types "smotd reload", as an admin would.
 */
class PingIT
{
	// Every test's config starts with these keys; a key written again after them wins.
	static final String BASE = "motd1: ['m1']\nmotd2: ['m2']\nplayercount: ['p']\nimages: [a.png]\n";
	@TempDir
	static Path plugins;
	static File data;
	static StandInProxy proxy;
	/**
	 * Taken before any test reconfigures, so existingConfigIsKeptAtEnable sees the startup config
	 * whatever order the tests run in.
	 */
	static ServerPing first;

	@BeforeAll
	static void startProxy() throws IOException
	{
		data = plugins.resolve("SuperMOTD").toFile();
		data.mkdirs();
		ImageIO.write(image(64, Color.RED), "png", new File(data, "a.png"));
		ImageIO.write(image(64, Color.BLUE), "png", new File(data, "b.png"));
		// 32x32, so not the 64x64 size that frames must have.
		ImageIO.write(image(32, Color.GREEN), "png", new File(data, "small.png"));
		// A three-frame GIF whose last frame is 32x32, written with the JDK's GIF writer as a
		// sequence; null arguments take the default metadata.
		ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
		try(ImageOutputStream out = ImageIO.createImageOutputStream(new File(data, "anim.gif")))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(image(64, Color.YELLOW), null, null), null);
			writer.writeToSequence(new IIOImage(image(64, Color.CYAN), null, null), null);
			writer.writeToSequence(new IIOImage(image(32, Color.MAGENTA), null, null), null);
			writer.endWriteSequence();
		}
		// A config already exists at enable, so the plug-in must read it and not replace it with
		// its defaults.
		Files.write(new File(data, "config.yml").toPath(), (BASE + "motd1: ['Kept']\n").getBytes(StandardCharsets.UTF_8));
		proxy = start(plugins);
		first = proxy.ping();
	}

	static StandInProxy start(Path plugins) throws IOException
	{
		// plugin.jar is a system property naming the built jar.
		Files.copy(Paths.get(System.getProperty("plugin.jar")), plugins.resolve("SuperMOTD.jar"));
		return new StandInProxy(plugins.toFile());
	}

	static BufferedImage image(int size, Color colour)
	{
		// TYPE_INT_RGB with a single colour fill, so images of different colours or sizes give
		// different encoded favicons.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(colour);
		graphics.fillRect(0, 0, size, size);
		graphics.dispose();
		return image;
	}

	static String configure(String yaml) throws IOException
	{
		// The file is replaced whole, so no key from an earlier test's config survives.
		Files.write(new File(data, "config.yml").toPath(), (BASE + yaml).getBytes(StandardCharsets.UTF_8));
		return command("smotd reload");
	}

	/**
	 * What the console is sent while the command runs.
	 */
	static String command(String line)
	{
		// The console sender prints its messages to System.out, so swapping it in captures the
		// command's replies; finally restores it even when the assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try
		{
			// dispatchCommand is false only when no command matches; smotd answers bad arguments
			// with its usage and still counts as handled.
			assertTrue(proxy.getPluginManager().dispatchCommand(proxy.getConsole(), line));
		} finally
		{
			System.setOut(out);
		}
		return console.toString();
	}

	static String[] lines(ServerPing ping)
	{
		// toPlainText drops the colour codes, and the split separates the two MOTD lines.
		return ping.getDescriptionComponent().toPlainText().split("\n");
	}

	static Set<String> icons(int pings)
	{
		Set<String> icons = new HashSet<String>();
		for(int i = 0; i < pings; i++)
		{
			// getEncoded gives the favicon's base64 data text, so equal images count once in the
			// set.
			icons.add(proxy.ping().getFaviconObject().getEncoded());
		}
		return icons;
	}

	@Test
	void existingConfigIsKeptAtEnable()
	{
		// Kept is the startup config's second motd1 key, which overrides BASE's m1.
		assertEquals("Kept\nm2", first.getDescriptionComponent().toPlainText());
	}

	@Test
	void motdLinesArePickedFromBothListsWithColours() throws IOException
	{
		configure("motd1: ['&aone', '&btwo']\nmotd2: ['&cthree', 'four']\n");
		Set<String> seen = new HashSet<String>();
		// If each line were picked at random from two, one of the four pairs would go unseen in 60
		// pings with a chance below 4 × (3/4)^60, about 1e-7.
		for(int i = 0; i < 60; i++)
		{
			ServerPing ping = proxy.ping();
			seen.add(ping.getDescriptionComponent().toPlainText());
			String legacy = ping.getDescriptionComponent().toLegacyText();
			// Legacy text keeps the § codes, so this checks that & became a colour.
			assertTrue(legacy.contains("§aone") || legacy.contains("§btwo"), legacy);
		}
		assertEquals(new HashSet<String>(Arrays.asList("one\nthree", "one\nfour", "two\nthree", "two\nfour")), seen);
	}

	@Test
	void centerPadsCutTrimsAndLinesStopAtSixty() throws IOException
	{
		// new char[70] holds 70 '\0' characters, and replace turns them into 70 x's.
		String longText = new String(new char[70]).replace('\0', 'x');
		configure("motd1: ['$center(&aHi)$']\nmotd2: ['$cut(&babcdefgh,3)$" + longText + "']\n");
		String[] lines = lines(proxy.ping());
		String spaces = new String(new char[28]).replace('\0', ' ');
		// Hi is 2 visible characters and 28 + 2 + 28 = 60, so centring is expected to pad to the
		// full line width.
		assertEquals(spaces + "Hi" + spaces, lines[0]);
		// cut keeps abc; the line is then 3 + 70 = 73 characters, cut back to 60, which leaves 57
		// x's.
		assertEquals("abc" + longText.substring(0, 57), lines[1]);
	}

	@Test
	void iconsAreSentInTurn() throws IOException
	{
		configure("images: [a.png, b.png]\n");
		List<String> icons = new ArrayList<String>();
		for(int i = 0; i < 4; i++)
		{
			icons.add(proxy.ping().getFaviconObject().getEncoded());
		}
		// Two images alternate: pings 0 and 1 differ, and pings 2 and 3 repeat them.
		assertTrue(!icons.get(0).equals(icons.get(1)));
		assertEquals(icons.subList(0, 2), icons.subList(2, 4));
		// A reload whose handler can't be made (a fixed variable with no text) keeps the old one,
		// now one past the shorter list.
		proxy.ping();
		configure("images: [a.png]\nvariables:\n  empty: {text: [], multi: false}\n");
		// The five pings so far gave a, b, a, b, a, so the kept handler sends b next, which a
		// one-image list could never give.
		assertEquals(icons.get(1), proxy.ping().getFaviconObject().getEncoded());
	}

	@Test
	void imagesBeforeAGifStayAndWrongSizesAreSkipped() throws IOException
	{
		configure("images: [a.png, anim.gif, small.png]\n");
		// Expected icons: a.png plus the GIF's two 64x64 frames; the 32x32 frame and small.png add
		// none, and 9 pings go round the list several times.
		assertEquals(3, icons(9).size());
	}

	@Test
	void playerCountTextsAreSentInTurnWithTheCounts() throws IOException
	{
		configure("playercount: ['{on}/{max}', 'on {on}']\n");
		// Read now, because hoverLinesListOnlinePlayers may already have joined players.
		int online = proxy.getPlayers().size();
		Set<String> texts = new HashSet<String>();
		for(int i = 0; i < 2; i++)
		{
			ServerPing.Protocol version = proxy.ping().getVersion();
			assertEquals(100, version.getProtocol());
			texts.add(version.getName());
		}
		// {on} and {max} are expected to become the online count and the proxy's fixed
		// PLAYER_LIMIT, with the two texts sent in turn over two pings.
		assertEquals(new HashSet<String>(Arrays.asList(online + "/" + StandInProxy.PLAYER_LIMIT, "on " + online)), texts);
	}

	@Test
	void hoverLinesListOnlinePlayers() throws IOException
	{
		configure("HoverLines: ['&6Hi', '$players(5,&a- )$', '$players(1,First: )$']\n");
		// With nobody online, each $players(...)$ entry is expected to become one red notice line.
		assertHover(proxy.ping(), "§6Hi", "§cNo players online", "§cNo players online");
		proxy.join("Alice");
		proxy.join("Bob");
		// Count 5 lists both players, each after its prefix; count 1 lists only the first. Both
		// follow join order.
		assertHover(proxy.ping(), "§6Hi", "§a- Alice", "§a- Bob", "First: Alice");
	}

	static void assertHover(ServerPing ping, String... expected)
	{
		List<String> names = new ArrayList<String>();
		for(ServerPing.PlayerInfo info : ping.getPlayers().getSample())
		{
			names.add(info.getName());
		}
		assertEquals(Arrays.asList(expected), names);
	}

	@Test
	void variablesGoInTurnAtRandomOrStayFixed() throws IOException
	{
		configure("motd1: ['%turn%']\nmotd2: ['%random%%fixed%']\nplayercount: ['%turn%']\nHoverLines: ['%turn%']\n"
				+ "variables:\n  turn: {text: [a, b, c], multi: true, random: false}\n"
				+ "  random: {text: [x, y], multi: true, random: true}\n  fixed: {text: [p, q, r], multi: false, random: false}\n");
		String motd = "", count = "", hover = "";
		Set<String> random = new HashSet<String>(), fixed = new HashSet<String>();
		// 30 pings, so each turn string is 30 letters long.
		for(int i = 0; i < 30; i++)
		{
			ServerPing ping = proxy.ping();
			motd += lines(ping)[0];
			count += ping.getVersion().getName();
			hover += ping.getPlayers().getSample()[0].getName();
			random.add(lines(ping)[1].substring(0, 1));
			fixed.add(lines(ping)[1].substring(1));
		}
		// Each keeps its own turn: a shared one would move three times a ping and stand still.
		for(String turn : new String[] { motd, count, hover })
		{
			// The first six letters must be abcabc, bcabca or cabcab, and the first 27 letters
			// must equal the string shifted by 3, so the letters repeat every 3 pings.
			assertTrue("abcabcabc".contains(turn.substring(0, 6)) && turn.substring(0, 27).equals(turn.substring(3)), turn);
		}
		assertEquals(new HashSet<String>(Arrays.asList("x", "y")), random);
		// multi: false is expected to pick one text and keep it for all 30 pings.
		assertEquals(1, fixed.size());
		assertTrue("pqr".contains(fixed.iterator().next()));
	}

	@Test
	void scrollersMoveEverySecondPingAndKeepColours() throws IOException
	{
		configure("motd1: ['%scroller(plain)%']\nmotd2: ['%scroller(plain)%']\nHoverLines: ['%scroller(plain)%', '%scroller(coloured)%']\n"
				+ "Scrollers:\n  plain: {text: abcdefgh, length: 4}\n  coloured: {text: '&aab&bcd', length: 2}\n");
		// Three uses of plain in one ping all show the same frame, so the scroller is expected to
		// advance per ping, not per use.
		String[] frames = { "abcd", "abcd", "bcde", "bcde" };
		for(String frame : frames)
		{
			ServerPing ping = proxy.ping();
			assertEquals(frame + "\n" + frame, ping.getDescriptionComponent().toPlainText());
			assertEquals(frame, ping.getPlayers().getSample()[0].getName());
			if(frame.equals("bcde"))
			{
				// Starts inside the '&a' run, so '&a' leads the frame.
				assertEquals("§ab§bc", ping.getPlayers().getSample()[1].getName());
			}
		}
	}

	@Test
	void eventsCountDownAndGoNegativeWhenPast() throws IOException
	{
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.DAY_OF_MONTH, 3);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -2);
		// Events take the year minus 1900 and a month counted from 0.
		configure("motd1: ['%days(soon)% %hours(soon)% %minutes(soon)% %seconds(soon)%']\nmotd2: ['%days(past)%']\nevents:\n"
				+ "  soon: {year: " + (soon.get(Calendar.YEAR) - 1900) + ", month: " + soon.get(Calendar.MONTH) + ", day: " + soon.get(Calendar.DAY_OF_MONTH) + "}\n"
				+ "  past: {year: " + (past.get(Calendar.YEAR) - 1900) + ", month: " + past.get(Calendar.MONTH) + ", day: " + past.get(Calendar.DAY_OF_MONTH) + "}\n");
		// Seconds from now to local midnight at the start of the target day; for example, 15:00
		// three days ahead leaves 2 days 9 hours, and the printed parts, recombined, must be
		// within 5 seconds of this.
		long left = (new GregorianCalendar(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() - System.currentTimeMillis()) / 1000;
		String[] lines = lines(proxy.ping());
		String[] parts = lines[0].split(" ");
		long hours = Long.parseLong(parts[1]), minutes = Long.parseLong(parts[2]), seconds = Long.parseLong(parts[3]);
		assertTrue(hours < 24 && minutes < 60 && seconds < 60, lines[0]);
		assertTrue(Math.abs(Long.parseLong(parts[0]) * 86400 + hours * 3600 + minutes * 60 + seconds - left) < 5, lines[0]);
		// Two days past gives a day count of -1 or below.
		assertTrue(Long.parseLong(lines[1]) <= -1, lines[1]);
	}

	@Test
	void reloadReadsChangesAndReloadFixResizes() throws IOException
	{
		// configure returns the console output, which must carry the reload message.
		assertTrue(configure("motd1: ['%new%']\nvariables:\n  new: {text: [fresh], multi: false, random: false}\n").contains("reloaded"));
		assertEquals("fresh", lines(proxy.ping())[0]);
		configure("images: [a.png, anim.gif, small.png]\n");
		command("smotd reload fix");
		// With resizing, the 32x32 GIF frame and small.png each add an icon, so 3 becomes 5
		// distinct icons over 10 pings.
		assertEquals(5, icons(10).size());
		// Commands saves AutoFixGifs to config.yml; the next configure rewrites the file, so the
		// flag does not leak into later tests.
		assertTrue(new String(Files.readAllBytes(new File(data, "config.yml").toPath()), StandardCharsets.UTF_8).contains("AutoFixGifs: true"));
	}

	@Test
	void otherUsesGetTheUsage()
	{
		// No argument and an unknown argument both get the usage message.
		assertTrue(command("smotd").contains("Usage: /smotd reload [fix]"));
		assertTrue(command("smotd foo").contains("Usage: /smotd reload [fix]"));
	}
}
