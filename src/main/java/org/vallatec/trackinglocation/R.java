package org.vallatec.trackinglocation;

/**
 * Empty stub of the resource class
 *
 */
public final class R {
	
	/**
	 * on private constructor it makes not possible to create a new instance of this class
	 */
    private R() {}
}
