/*
 * Describes a trophy character: a numeric id, a display name, a container type from
 * TrophyCharacterContainerType, and an int resource id for its animation. Achievement holds one of
 * these as its trophy. Each constructor argument goes through its setter.
 */
package com.ralsavo.android.planetformula.entities;

public class TrophyCharacter {

	private long id;
	private String humanName;
	private TrophyCharacterContainerType containerType;
	private int resourceAnimationId;

	/**
	 * The name starts as an empty string rather than null, but containerType is not set, so
	 * getContainerType returns null here rather than None.
	 */
	public TrophyCharacter()
	{
		id = 0;
		humanName = "";
		resourceAnimationId = 0;
	}
	
	public TrophyCharacter(long id, String humanName, TrophyCharacterContainerType containerType, int resourceAnimationId)
	{
		setId(id);
		setHumanName(humanName);
		setContainerType(containerType);
		setResourceAnimationId(resourceAnimationId);
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public long getId()
	{
		return id;
	}

	public void setHumanName(String humanName)
	{
		this.humanName = humanName;
	}
	
	public String getHumanName()
	{
		return humanName;
	}

	public void setContainerType(TrophyCharacterContainerType containerType)
	{
		this.containerType = containerType;
	}
	
	public TrophyCharacterContainerType getContainerType()
	{
		return containerType;
	}
	
	public void setResourceAnimationId(int resourceAnimationId)
	{
		this.resourceAnimationId = resourceAnimationId;
	}
	
	public int getResourceAnimationId()
	{
		return resourceAnimationId;
	}
}
