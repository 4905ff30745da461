package org.torlalor.coronatracker.data.model;

/**
 * Interface for classes that can do work on a given value
 *
 * @param <T> any specific class
 */
public interface Workable<T> {
	/**
	 * Returns nothing, so any result must come through side effects.
	 */
	void work(T target);
}
