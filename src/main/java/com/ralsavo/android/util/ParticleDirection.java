package com.ralsavo.android.util;

/**
 * How the copies of a flying text move apart
 */
public enum ParticleDirection {
	Disperse
}
