/*
 * Checks the profile repository and the persistence manager against the database file itself. The
 * tests find, rename, clear and close the profile, back the database up with a service open and
 * with none open, restore both backups, and delete the files. Each change that must reach the disk
 * is followed by destroyPersistenceService, so the next read comes from a newly opened database.
 * The file sits in the folder named by the objectdb.home system property.
 */
package com.pririvo.ep.base.dal.tests.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririvo.ep.base.bl.Profile;
import com.pririvo.ep.base.bl.impl.ProfileImpl;
import com.pririvo.ep.base.bl.repository.ProfileRepository;
import com.pririvo.ep.core.Services;
import com.pririvo.ep.dal.persist.PersistenceManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The profile repository and the database file: backup, open and clear.
 */
public class IT_ProfileTest extends BaseTest {

	/**
	 * This is read when the class loads; without objectdb.home, new File gets null, throws
	 * NullPointerException, and the class fails to initialise.
	 */
	private static final File HOME = new File(System.getProperty("objectdb.home"));
	private static final File DB_FILE = new File(HOME, "eppdb.odb");

	private ProfileRepository profiles = Services.get(ProfileRepository.class);
	private PersistenceManager manager = Services.get(PersistenceManager.class);

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		destroyPersistenceService();
	}

	/**
	 * Each test starts from a freshly opened, empty database.
	 */
	@Before
	public void setUp() throws Exception {
		destroyPersistenceService();
		deleteDatabase();
		getPersistenceService().commit();
	}

	/**
	 * Saves a profile of that name and returns it.
	 */
	private Profile saveProfile(String name) {
		Profile profile = new ProfileImpl();
		profile.setName(name);
		getPersistenceService().persist(profile);
		getPersistenceService().commit();
		return profile;
	}

	@Test
	public void profilesAreFoundUpdatedClearedAndClosed() {
		assertNull(profiles.findProfile());
		Profile profile = saveProfile("profile");
		// With nothing stored findProfile gave null; now it must return the one stored profile.
		assertEquals(profile, profiles.findProfile());

		destroyPersistenceService();
		profile.setName("renamed");
		// The service was destroyed, so the renamed profile is detached, and updateProfile must
		// carry the change into the new service before the commit.
		profiles.updateProfile(profile);
		getPersistenceService().commit();
		destroyPersistenceService();
		assertEquals("renamed", profiles.findProfile().getName());

		// clearProfile must remove the profile from the database itself, since a fresh service
		// finds none.
		profiles.clearProfile();
		destroyPersistenceService();
		assertNull(profiles.findProfile());

		saveProfile("closed");
		profiles.closeProfile();
		destroyPersistenceService();
		// closeProfile must remove the database file, not just close it.
		assertFalse(DB_FILE.exists());
	}

	@Test
	public void backupsOfOpenAndClosedDatabasesAreOpened() throws Exception {
		Profile profile = saveProfile("open");
		File openBackup = new File(HOME, "open.bak");
		profiles.backup(openBackup);

		profile.setName("closed");
		getPersistenceService().commit();
		destroyPersistenceService();
		File closedBackup = new File(HOME, "closed.bak");
		// This backup is taken with no service open, through the manager instead of the
		// repository.
		manager.backup(closedBackup);

		getPersistenceService().find(Profile.class, profile.getUid()).setName("changed");
		getPersistenceService().commit();
		// Opening the first backup must undo the later committed rename to "changed".
		profiles.open(openBackup);
		destroyPersistenceService();
		assertEquals("open", profiles.findProfile().getName());

		manager.open(closedBackup);
		destroyPersistenceService();
		assertEquals("closed", profiles.findProfile().getName());
		// No file whose name starts with BAK may be left in the home folder after the two
		// restores.
		assertEquals(0, HOME.list((folder, name) -> name.startsWith("BAK")).length);
	}

	@Test
	public void clearDeletesTheDatabaseFiles() {
		saveProfile("cleared");
		assertTrue(DB_FILE.exists());
		manager.clear();
		destroyPersistenceService();
		assertFalse(DB_FILE.exists());
		assertNull(profiles.findProfile());
	}

}
