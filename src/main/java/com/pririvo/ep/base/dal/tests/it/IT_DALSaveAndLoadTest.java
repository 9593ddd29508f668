package com.pririvo.ep.base.dal.tests.it;

import com.pririvo.ep.base.bl.ModelElement;
import com.pririvo.ep.base.bl.Profile;
import com.pririvo.ep.base.bl.impl.ProfileImpl;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.base.dal.internal.BaseRepositoryImpl;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 
 * Minimum test for the DAL: save, load, change and remove.
 * 
 * 
 */
public class IT_DALSaveAndLoadTest extends BaseTest {

	/**
	 * do nothing
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	/**
	 * close the persistent manager
	 */
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// Closes the manager once after all tests and drops the cached service.
		destroyPersistenceService();
	}

	/**
	 * clear the database.
	 */
	@Before
	public void setUp() throws Exception {
		// Each test starts from an empty Object table.
		deleteDatabase();
	}

	/**
	 * nothing to do
	 */
	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Minimum test for the DAL: create a profile, save it, load it, rename it and remove it.
	 */
	@Test
	public void saveProfileAndLoadProfileAndComparingProfilesTest() throws Exception {
		// create fields
		BaseRepository<ModelElement> baseRepository = new BaseRepositoryImpl();
		Profile profile = new ProfileImpl();
		profile.setFilePath(new File("abc.txt"));
		profile.setName("profile");

		// Persisted directly through the service. The repository is used only for save to commit.
		// There are no assertions, so the test passes if no call throws.
		getPersistenceService().persist(profile);
		baseRepository.save();

		profile = getPersistenceService().getModelElementByQuery("select p from ProfileImpl p", ProfileImpl.class);
		// The rename is not saved before the profile is queried again and removed.
		profile.setName("anders");

		profile = getPersistenceService().getModelElementByQuery("select p from ProfileImpl p", ProfileImpl.class);

		getPersistenceService().remove(profile);

		baseRepository.save();
	}

}
