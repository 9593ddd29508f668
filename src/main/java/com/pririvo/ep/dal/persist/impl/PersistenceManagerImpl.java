package com.pririvo.ep.dal.persist.impl;

import com.pririvo.ep.dal.persist.PersistenceManager;
import com.pririvo.ep.dal.provider.PersistenceManagerProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

/**
 * This is the Manager Service implementation for the persistence layer. It
 * selects one of the registered PersistenceManagerProviders and delegates to it.
 * This handles the basic lifecycle of the persistence layer including opening a db file and backup
 * the actual db.
 */
public class PersistenceManagerImpl extends PersistenceManager {

	public static final String DATABASE_ARG = "epp.database";
	private static final String DEFAULT_DB = "objectDB";

	private PersistenceService service;
	private Map<String, PersistenceManagerProvider> providers = new HashMap<String, PersistenceManagerProvider>();
	private PersistenceManagerProvider provider;


	protected void activate() {
	} // end method activate


	/**
	 * Adds an instance of a PersistenceManagerProvider to PersistenceManager
	 * 
	 * @param provider
	 */
	public void addProvider(PersistenceManagerProvider provider) {
		// Providers are keyed by getId(), so a later provider with the same id replaces the
		// earlier one.
		providers.put(provider.getId(), provider);
	} // end method addProvider


	/**
	 * Removes an instance of a PersistenceManagerProvider from PersistenceManager
	 * 
	 * @param provider
	 */
	public void removeProvider(PersistenceManagerProvider provider) {
		providers.remove(provider.getId());
	} // end method removeProvider


	/**
	 * Returns the one and only persistence service for the current db file
	 * @return
	 */
	@Override
	public PersistenceService getPersistenceService() {
		// Called first so that a missing provider throws before any service is created.
		getProvider();

		// There is one service per open db. close() resets it, so the next call builds a fresh one
		// from the provider's factory.
		if (service == null) {
			// let the provider factory give us an entity manager factory
			EntityManagerFactory emFactory = provider.getEntityManagerFactory();
	
			// create persistence service
			service = new PersistenceService(emFactory.createEntityManager());
		} // end if
		return service;
	} // end method getPersistenceService


	/**
	 * The provider is chosen once and cached. The id named by the epp.database system property is
	 * tried first, then "objectDB"; it throws if neither is registered. Removing a provider later
	 * does not reset the cached choice.
	 */
	protected PersistenceManagerProvider getProvider() {
		if (provider == null) {
			String db = System.getProperty(DATABASE_ARG);
			provider = providers.get(db);
			if (provider == null) {
				provider = providers.get(DEFAULT_DB);
			} // end if
			if (provider == null) {
				throw new IllegalStateException("PersistenceManagerProvider is not properly setup. Maybe you misspelled the >-D" + DATABASE_ARG + "< property?");
			} // end if
		} // end if
		return provider;
	} // end method getProvider


	/**
	 * Backup the current db file into backupFile
	 * @param backupFile
	 * @throws Exception
	 */
	@Override
	public synchronized void backup(File backupFile) throws Exception {
		getProvider().backup(backupFile);
	} // end method backup


	/**
	 * close the db file and release any resources the persistence service has
	 */
	@Override
	public void close() {
		if (service != null) {
			service.close();
			service = null;
		} // end if
		// The provider is closed even when no service was ever created.
		getProvider().close();
	} // end method close


	/**
	 * fully clear the dbs - closes them and remove any traces the db files has left on disk.
	 */
	@Override
	public void clear() {
		// The service and provider must be closed before the provider deletes the db files.
		close();
		getProvider().clearFiles();
	} // end method clear


	/**
	 * opens the db with the parameter path as the actual file (overwrites the db currently used)
	 * @param path
	 * @throws Exception
	 */
	@Override
	public void open(File path) throws Exception {
		// The db is closed first so the provider can copy the new file into place. The next
		// getPersistenceService reopens it.
		close();
		getProvider().openFile(path);
	} // end method open


} // end class PersistenceManagerImpl
