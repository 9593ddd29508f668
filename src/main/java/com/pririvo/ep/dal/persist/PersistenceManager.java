package com.pririvo.ep.dal.persist;

import com.pririvo.ep.dal.persist.impl.PersistenceService;

import java.io.File;

/**
 * This is the abstract Manager Service for the persistence layer.
 * This Service handles the basic lifecycle of the persistence layer including opening a db file and backup
 * the actual db.
 */
abstract public class PersistenceManager {

	/**
	 * Returns the one and only persistence service for the current db file
	 * @return
	 */
	public abstract PersistenceService getPersistenceService();
	
	/**
	 * Backup the current db file into backupFile
	 * @param backupFile
	 * @throws Exception
	 */
	public abstract void backup(File backupFile) throws Exception;
	
	/**
	 * close the db file and release any resources the persistence service has
	 */
	public abstract void close();
	
	/**
	 * fully clear the dbs - closes them and remove any traces the db has left on disk.
	 */
	public abstract void clear();
	
	/**
	 * opens the db with the parameter path as the actual file (overwrites the db currently used)
	 * @param path
	 * @throws Exception
	 */
	public abstract void open(File path) throws Exception;


}
