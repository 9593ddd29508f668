package com.pririvo.ep.base.bl.repository;

import com.pririvo.ep.base.bl.Profile;

import java.io.File;

/**
 * Interface for the profile repository.
 */
public interface ProfileRepository {

	/**
	 * Find the one profile in the system.
	 * 
	 * @return the first profile found, or null if there is none.
	 */
	public Profile findProfile();

	/**
	 * Updates the given profile and returns it.
	 * 
	 * @param dmo
	 *            DMO for updating
	 * @return updated profile
	 */
	public Profile updateProfile(Profile dmo);

	/**
	 * Clear an open profile.
	 */
	public void clearProfile();

	/**
	 * Makes a backup of the open profile to the given file.
	 * 
	 * @param file
	 *            file for backup.
	 */
	public void backup(File file) throws Exception;

	/**
	 * Open an different profile file.
	 * 
	 * @param file
	 *            new profile file.
	 */
	public void open(File file) throws Exception;

	/**
	 * Method for closing the current profile.
	 */
	void closeProfile();

}
