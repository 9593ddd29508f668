package com.pririvo.ep.base.dal.impl;

import com.pririvo.ep.base.bl.ModelElement;
import com.pririvo.ep.base.bl.impl.ModelElementImpl;

import java.util.Collection;

/**
 * Generic Interface for all repository classes.
 * 
 * @param <T>
 *            element class which is a subclass of ModelElement
 */
public interface BaseRepository<T extends ModelElement> {

	/**
	 * Finds an object by its UID.
	 * 
	 * @param dmoUid
	 *            UID of the object
	 * @return found object
	 */
	public T find(String dmoUid);

	/**
	 * Finds and returns all elements of the given class.
	 * 
	 * @param modelelementClass
	 *            concrete class of the elements to find
	 * @return found elements
	 */
	public <E extends ModelElementImpl> Collection<E> findAll(
			Class<E> modelelementClass);

	/**
	 * Updates the given dmo and returns
	 * 
	 * @param dmo
	 *            given dmo
	 * @return the updated dmo
	 */
	public T update(T dmo);

	/**
	 * Updates the entries of a collection.
	 * 
	 * @param collection
	 *            given collection
	 * @return updated collection
	 */
	public Collection<T> update(Collection<T> collection);

	/**
	 * Removes the given dmo.
	 * 
	 * @param dmo
	 *            the dmo to delete
	 */
	public void remove(T dmo);

	/**
	 * Removes the entries from the given collection.
	 * 
	 * @param collection
	 *            the dmo's to delete
	 */
	public void remove(Collection<T> collection);

	/**
	 * Removes a list of DMOs generated during an query.
	 * 
	 * @param collection
	 *            the dmo's to delete
	 */
	public void removeImpl(Collection<? extends ModelElementImpl> collection);

	/**
	 * Makes an commit on all loaded or changed DMOs and stores them
	 * persistent.
	 * 
	 * @return return true if the persistence of all changes are ok
	 */
	public boolean save();

	/**
	 * Resets all changes since the last save.
	 * 
	 * @return true if reset were completed
	 */
	public boolean revert();

	/**
	 * Delete database
	 */
	public boolean clearDatabase();

}
