package com.pririvo.ep.dal.provider;

import java.io.File;

import javax.persistence.EntityManagerFactory;

/**
 * PersistenceManagerImpl selects an implementation by getId(), using the epp.database property or
 * else "objectDB". Ids must therefore be unique. A later provider with the same id replaces the
 * earlier one.
 */
public interface PersistenceManagerProvider {

	/**
	 * Returns the provider ID capable of distinguishing between possibly multiple providers
	 * 
	 * @return the provider ID
	 */
	public String getId();


	/**
	 * Returns an instance of EntityManagerFactory specific to a persistence unit which is able to handle its
	 * associated PersistenceContext
	 * 
	 * @return instance of EntityManagerFactory specific to a persistence unit
	 */
	public EntityManagerFactory getEntityManagerFactory();


	/**
	 * Returns a path to active database file
	 * 
	 * @return path to active database file
	 */
	public File getDBPath();

	/**
	 * Backup the current db file into backupFile
	 * @param backupFile
	 * @throws Exception
	 */
	public void backup(File backupFile) throws Exception;
	
	/**
	 * close the db file and release any resources the persistence provider has
	 */
	public void close();
	
	/**
	 * clear the db files
	 */
	public void clearFiles();
	
	/**
	 * opens the db with the parameter path as the actual file (overwrites the db currently used)
	 * @param path
	 * @throws Exception
	 */
	public void openFile(File path) throws Exception;

} // end interface PersistenceManagerProvider
