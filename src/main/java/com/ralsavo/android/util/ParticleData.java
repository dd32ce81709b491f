/*
 * Holds the settings for one particle animation: a drawable resource id, a starting x and y, and
 * the parameters of a translate animation. Those parameters are a type, from and to offsets on
 * each axis, a duration and a repeat count. The class only stores these values and hands them back
 * through its getters. Nothing here runs an animation.
 */
package com.ralsavo.android.util;

/**
 * The particle animation behavior
 */
public class ParticleData
{
	//Image and initial position
	private int drawableResourceId;
	private int x;
	private int y;
	
	//Translate animation
	private int translateType;
	private float fromXValue;
	private float toXValue;
	private float fromYValue;
	private float toYValue;
	private long duration;
	private int repeatCount;
	
	/**
	 * The defaults are translate type 1, x going from 0 to 4, y going from 4 to 0, a duration of
	 * 1500 and a repeat count of 2.
	 */
	public ParticleData()
	{
		drawableResourceId = 0;
		x = 0;
		y = 0;
		translateType = 1;
		fromXValue = 0;
		toXValue = 4f;
		fromYValue = 4f;
		toYValue = 0;
		duration = 1500L;
		repeatCount = 2;
	}
	
	/**
	 * The offsets come in x-pair then y-pair order: fromX, toX, fromY, toY. startX and startY fill
	 * the x and y fields that setX and setY also set.
	 */
	public ParticleData(int drawableResourceId, 
						int startX,
						int startY,
						int translateType,
						float fromXValue,
						float toXValue,
						float fromYValue,
						float toYValue,
						long duration,
						int repeatCount)
	{
		this.drawableResourceId = drawableResourceId;
		this.x = startX;
		this.y = startY;
		this.translateType = translateType;
		this.fromXValue = fromXValue;
		this.toXValue = toXValue;
		this.fromYValue = fromYValue;
		this.toYValue = toYValue;
		this.duration = duration;
		this.repeatCount = repeatCount;
	}
	
	public void setDrawableResourceId(int drawableResourceId)
	{
		this.drawableResourceId = drawableResourceId;
	}
	
	public int getDrawableResourceId()
	{
		return this.drawableResourceId;
	}
	
	public void setX(int x)
	{
		this.x = x;
	}
	
	public int getX()
	{
		return this.x;
	}
	
	public void setY(int y)
	{
		this.y = y;
	}
	
	public int getY()
	{
		return this.y;
	}
	
	public void setTranslateType(int translateType)
	{
		this.translateType = translateType;
	}
	
	public int getTranslateType()
	{
		return this.translateType;
	}
	
	public void setFromXValue(float fromXValue)
	{
		this.fromXValue = fromXValue;
	}
	
	public float getFromXValue()
	{
		return this.fromXValue;
	}

	public void setToXValue(float toXValue)
	{
		this.toXValue = toXValue;
	}
	
	public float getToXValue()
	{
		return this.toXValue;
	}	

	public void setFromYValue(float fromYValue)
	{
		this.fromYValue = fromYValue;
	}
	
	public float getFromYValue()
	{
		return this.fromYValue;
	}
	
	public void setToYValue(float toYValue)
	{
		this.toYValue = toYValue;
	}
	
	public float getToYValue()
	{
		return this.toYValue;
	}	

	/**
	 * Takes an int although the field and getDuration use long; the int widens on assignment, so
	 * only the constructor can store a duration beyond int range.
	 */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setRepeatCount(int repeatCount)
	{
		this.repeatCount = repeatCount;
	}
	
	public int getRepeatCount()
	{
		return this.repeatCount;
	}	
}
