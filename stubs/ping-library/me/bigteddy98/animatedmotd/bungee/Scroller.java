/*
 * Stand-in for the ping library's Scroller, which no registry serves: a marquee over a coloured
 * text followed by spaceBetween spaces, one visible character further along on each next().
 */
package me.bigteddy98.animatedmotd.bungee;

import java.util.ArrayList;
import java.util.List;

public class Scroller
{
	// Each visible character with the colour codes written just before it, and the codes in force
	// at it.
	private List<String> cells = new ArrayList<String>();
	private List<String> colours = new ArrayList<String>();
	private int length;
	private char colourChar;
	private int position = 0;

	public Scroller(String text, int length, int spaceBetween, char colourChar)
	{
		this.length = length;
		this.colourChar = colourChar;
		String codes = "";
		String colour = "";
		for(int i = 0; i < text.length() + spaceBetween; i++)
		{
			char c = i < text.length() ? text.charAt(i) : ' ';
			if(c == colourChar && i + 1 < text.length() && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0)
			{
				i++;
				String code = "" + colourChar + text.charAt(i);
				// A colour or reset ends the formats before it; a format adds to the colour.
				colour = ("klmno".indexOf(Character.toLowerCase(text.charAt(i))) >= 0 ? colour : "") + code;
				codes += code;
			}
			else
			{
				cells.add(codes + c);
				colours.add(colour);
				codes = "";
			}
		}
	}

	/**
	 * length visible characters from the current position, round and round, led by the colour in
	 * force there; a reset where the text starts over.
	 */
	public String next()
	{
		String frame = colours.get(position);
		for(int i = 0; i < length; i++)
		{
			int index = (position + i) % cells.size();
			String cell = cells.get(index);
			if(i == 0)
			{
				cell = cell.substring(cell.length() - 1);
			}
			else if(index == 0)
			{
				cell = colourChar + "r" + cell;
			}
			frame += cell;
		}
		position = (position + 1) % cells.size();
		return frame;
	}
}
