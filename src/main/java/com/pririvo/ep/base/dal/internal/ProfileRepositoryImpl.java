/*
 * Profile repository that reads and writes the profile through the injected BaseRepository, and
 * opens, backs up, closes and clears profile files through the injected PersistenceManager. Both
 * setters must be called before use, because neither field is looked up lazily.
 */
package com.pririvo.ep.base.dal.internal;

import com.pririvo.ep.base.bl.Profile;
import com.pririvo.ep.base.bl.impl.ProfileImpl;
import com.pririvo.ep.base.bl.repository.ProfileRepository;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.dal.persist.PersistenceManager;

import java.io.File;
import java.util.Collection;

public class ProfileRepositoryImpl implements ProfileRepository {

	private PersistenceManager persistenceManager;

	private BaseRepository<Profile> baseRepository;

	/**
	 * @param persistenceManager
	 *            the persistenceManager to set
	 */
	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	/**
	 * @param baseRepository
	 *            the baseRepository to set
	 */
	public void setBaseRepository(BaseRepository<Profile> baseRepository) {
		this.baseRepository = baseRepository;
	}

	public Profile findProfile() {
		Collection<ProfileImpl> profiles = baseRepository.findAll(ProfileImpl.class);
		// A null result or an empty result both mean no profile is stored.
		if (profiles == null || profiles.isEmpty()) {
			return null;
		}
		// Only the first element is used; with several stored profiles, which one comes first
		// depends on the returned collection's iteration order.
		return profiles.iterator().next();
	}

	public Profile updateProfile(Profile dmo) {
		return baseRepository.update(dmo);
	}

	public void clearProfile() {
		baseRepository.clearDatabase();
		persistenceManager.clear();
	}

	public void backup(File file) throws Exception {
		persistenceManager.backup(file);
	}

	public void open(File file) throws Exception {
		persistenceManager.open(file);

	}

	public void closeProfile() {
		// The manager is closed before it is cleared.
		persistenceManager.close();
		persistenceManager.clear();
	}

}
