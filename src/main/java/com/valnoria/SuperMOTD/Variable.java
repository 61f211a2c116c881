/*
 * Holds one configured placeholder: a list of texts plus the multi and random flags that decide
 * how a text is picked. next() cycles through the texts in order when random is off, and picks a
 * fresh random text on each call when both flags are on. Otherwise it returns one text drawn at
 * random on first use.
 */
package com.valnoria.SuperMOTD;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Variable
{
	private boolean multi;
	private boolean random;
	private String finalText = null;
	private List<String> text = new ArrayList<String>();
	private int current = 0;
	public Variable(List<String> text, boolean multi, boolean random)
	{
		this.text = text;
		this.multi = multi;
		this.random = random;
	}
	/**
	 * setText(String) clears the initial list and stores the single text.
	 */
	public Variable(String text, boolean multi, boolean random)
	{
		this.setText(text);
		this.multi = multi;
		this.random = random;
	}
	public String next()
	{
		if(finalText == null && !multi)
		{
			finalText = text.get(random(0, text.size() - 1));
		}
		if(!random)
		{
			return text.get(increment());
		}
		else if (multi)
		{
			return text.get(random(0, text.size() - 1));
		}
		else
		{
			return finalText;
		}
	}
	/**
	 * Same choice as next(), but the sequential case reads index i directly and leaves the cursor
	 * unmoved.
	 */
	public String next(int i)
	{
		if(finalText == null && !multi)
		{
			finalText = text.get(random(0, text.size() - 1));
		}
		if(!random)
		{
			return text.get(i);
		}
		else if (multi)
		{
			return text.get(random(0, text.size() - 1));
		}
		else
		{
			return finalText;
		}
	}
	public int random(int min, int max)
	{
		Random rand = new Random();
		return rand.nextInt((max - min) + 1) + min;
	}
	
	/**
	 * Returns the index before advancing, so three texts give 0, 1, 2, 0.
	 */
	public int increment()
	{
		int old = this.current;
		this.current++;
		if(this.current == this.text.size())
		{
			this.current = 0;
		}
		return old;
	}
	public void setText(String text)
	{
		this.text.clear();
		this.text.add(text);
	}
	public boolean isMulti()
	{
		return multi;
	}
	public void setMulti(boolean multi)
	{
		this.multi = multi;
	}
	public boolean isRandom()
	{
		return random;
	}
	public void setRandom(boolean random)
	{
		this.random = random;
	}
	/**
	 * Returns the stored list itself; PingHandler indexes it directly.
	 */
	public List<String> getText()
	{
		return text;
	}
	public void setText(List<String> text)
	{
		this.text = text;
	}
}
