/*
 * Describes one level as Gson reads it from JSON. Each @SerializedName key matches its field name
 * one to one. The fields are a two-dimensional tile grid plus integer settings for index, map,
 * color count, target, moves, coin count and mode. The other members are plain accessors that
 * store and return values without any checks.
 */
package com.ralsavo.android.planetformula.entities;

import com.google.gson.annotations.SerializedName;

public class Level {
	@SerializedName("tiles")
	private int[][] tiles;
	@SerializedName("levelIndex")
	private int levelIndex;
	@SerializedName("map")
	private int map;
	@SerializedName("numOfColors")
	private int numOfColors;
	@SerializedName("target")
	private int target;
	@SerializedName("moves")
	private int moves;
	@SerializedName("numOfCoins")
	private int numOfCoins;
	@SerializedName("mode")
	private int mode;
	
	/**
	 * Gson uses this constructor when it builds a Level, so any key missing from the JSON keeps
	 * the 0 set here; tiles is not set and stays null.
	 */
	public Level()
	{
		levelIndex = 0;
		map = 0;
		numOfColors = 0;
		target = 0;
		moves = 0;
		numOfCoins = 0;
		mode = 0;
	}

	public Level(int[][] tiles, int levelIndex, int map, int numOfColors, int target, int moves, int numOfCoins, int mode)
	{
		setTiles(tiles);
		setLevelIndex(levelIndex);
		setMap(map);
		setNumOfColors(numOfColors);
		setTarget(target);
		setMoves(moves);
		setNumOfCoins(numOfCoins);
		setMode(mode);
	}
	
	/**
	 * Keeps the array reference itself, so the caller and this Level share one grid.
	 */
	public void setTiles(int[][] tiles)
	{
		this.tiles = tiles;
	}
	
	/**
	 * Returns the stored array, not a copy, so changing its rows changes this Level's tiles too.
	 */
	public int[][] getTiles()
	{
		return tiles;
	}
	
	public void setLevelIndex(int levelIndex)
	{
		this.levelIndex = levelIndex;
	}
	
	public int getLevelIndex()
	{
		return levelIndex;
	}
	
	public void setMap(int map)
	{
		this.map = map;
	}
	
	public int getMap()
	{
		return map;
	}

	public void setNumOfColors(int numOfColors)
	{
		this.numOfColors = numOfColors;
	}
	
	public int getNumOfColors()
	{
		return numOfColors;
	}
	
	public void setTarget(int target)
	{
		this.target = target;
	}
	
	public int getTarget()
	{
		return target;
	}
	
	public void setMoves(int moves)
	{
		this.moves = moves;
	}
	
	public int getMoves()
	{
		return moves;
	}
	
	public void setNumOfCoins(int numOfCoins)
	{
		this.numOfCoins = numOfCoins;
	}
	
	public int getNumOfCoins()
	{
		return numOfCoins;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public int getMode()
	{
		return this.mode;
	}
}
