/*
 * Lists the container types a trophy character can have. Each one carries a fixed int from 0
 * (None) to 7, which getValue returns.
 */
package com.ralsavo.android.planetformula.entities;

public enum TrophyCharacterContainerType {
	None(0),
	EggBlueDots(1),
	EggGreenDots(2),
	EggBrownDots(3),
	EggBlueDots2(4),
	EggGreenStripe(5),
	EggPinkWhiteBrown(6),
	EggFlowers(7);
	
    private final int value;
    
    TrophyCharacterContainerType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
