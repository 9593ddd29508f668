/*
 * Integration test that persists one test case step, finds it again by two queries, changes its
 * duration, then removes it and commits both changes with a single save. Each test starts from an
 * emptied database, and the cached persistence service is closed after the class. The helper
 * queries bind ?1 to the vector ID and ?2 to the step number.
 */
package com.pririvo.ep.base.dal.tests.it;

import com.pririvo.ep.base.bl.ModelElement;
import com.pririvo.ep.base.bl.TCStep;
import com.pririvo.ep.base.bl.impl.TCStepImpl;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.base.dal.internal.BaseRepositoryImpl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SetAndRemoveIssue extends BaseTest {

	private static final String VECTOR_ID = "v-id";
	private static final long STEP_NUMBER = 0;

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
		destroyPersistenceService();
	}

	/**
	 * clear the database.
	 */
	@Before
	public void setUp() throws Exception {
		deleteDatabase();
	}

	/**
	 * nothing to do
	 */
	@After
	public void tearDown() throws Exception {
	}

	/**
	 * <ul>
	 * <li>persisting <i>TCStepImpl</i> object with stepnumber 0
	 * <li>reverse search for the TCStep before stepnumber 1
	 * <li>setting stepduration on the found TCStep
	 * <li>search for TCStep with stepnumber 0
	 * <li>remove TCStep with stepnumber 0
	 * </ul>
	 */
	@Test
	public void test() {
		BaseRepository<ModelElement> baseRepository = new BaseRepositoryImpl();
		TCStepImpl newTCStep = new TCStepImpl(VECTOR_ID, STEP_NUMBER);
		getPersistenceService().persist(newTCStep);
		baseRepository.save();

		// With STEP_NUMBER 0, this searches vector "v-id" for steps numbered below 1, so it finds
		// the step just persisted; its duration is then set to 2.
		TCStep previousStep = findStepBefore(VECTOR_ID, STEP_NUMBER + 1);
		previousStep.setStepDuration(STEP_NUMBER + 2);
		// The same stored step is looked up again by its exact number 0 and removed after its
		// duration was changed and before the next save.
		TCStep thisStep = findStepWithStepNumber(VECTOR_ID, STEP_NUMBER);

		getPersistenceService().remove(thisStep);

		baseRepository.save();
		System.out.println("ok");
	}

	public TCStep findStepBefore(String vectorID, long cycleCount) {

		// Descending order makes the highest step number below cycleCount the first row of the
		// result.
		String tcStepQuery = "SELECT s FROM " + TCStepImpl.class.getSimpleName()
				+ " s WHERE s.vectorID == ?1 AND s.stepNumber < ?2 ORDER BY s.stepNumber DESC";
		return getPersistenceService().getModelElementByQuery(tcStepQuery, TCStepImpl.class, vectorID, cycleCount);

	}

	public TCStep findStepWithStepNumber(String vectorID, long cycleCount) {

		String tcStepQuery = "SELECT s FROM " + TCStepImpl.class.getSimpleName()
				+ " s WHERE s.vectorID == ?1 AND s.stepNumber == ?2";
		return getPersistenceService().getModelElementByQuery(tcStepQuery, TCStepImpl.class, vectorID, cycleCount);
	}

}
