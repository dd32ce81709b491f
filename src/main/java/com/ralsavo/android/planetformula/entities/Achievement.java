/*
 * Holds one achievement record: an id, a level, a game-services id and the TrophyCharacter linked
 * to it. The no-argument constructor zeroes the three ints but leaves trophy null. The
 * four-argument constructor passes each value through its setter.
 */
package com.ralsavo.android.planetformula.entities;

public class Achievement {

	private int id;
	private int level;
	private int gameServicesId;
	private TrophyCharacter trophy;
	
	public Achievement()
	{
		id = 0;
		level = 0;
		gameServicesId = 0;
	}

	public Achievement(int id, int level, int gameServicesId, TrophyCharacter trophy)
	{
		setId(id);
		setLevel(level);
		setGameServicesId(gameServicesId);
		setTrophy(trophy);
	}
	
	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return this.id;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getLevel()
	{
		return this.level;
	}

	public void setGameServicesId(int gameServicesId)
	{
		this.gameServicesId = gameServicesId;
	}

	public int getGameServicesId()
	{
		return this.gameServicesId;
	}

	public void setTrophy(TrophyCharacter trophy)
	{
		this.trophy = trophy;
	}

	public TrophyCharacter getTrophy()
	{
		return this.trophy;
	}	
}
