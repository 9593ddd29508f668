/*
 * Runs the persistence service and the base repository against the database, one lifecycle step
 * per test: storing, loading by uid, merging detached elements, removing, and rolling back or
 * reverting. Each test either checks in-memory lookups or calls destroyPersistenceService, so that
 * the next getPersistenceService call works on a service that must read what was committed. setUp
 * empties the database and commits before every test. The tests expect the repository and the
 * service to hand out the same managed objects.
 */
package com.pririvo.ep.base.dal.tests.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pririvo.ep.base.bl.ModelElement;
import com.pririvo.ep.base.bl.Profile;
import com.pririvo.ep.base.bl.TCStep;
import com.pririvo.ep.base.bl.impl.ModelElementImpl;
import com.pririvo.ep.base.bl.impl.ProfileImpl;
import com.pririvo.ep.base.bl.impl.TCStepImpl;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.core.Services;
import com.pririvo.ep.dal.persist.impl.PersistenceService;

import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Keeping, loading, changing and removing elements, and the transactions around them.
 */
public class IT_PersistenceServiceTest extends BaseTest {

	/**
	 * BaseRepository.class is a raw type, so the assignment is an unchecked cast. JUnit builds a
	 * new test instance, and so does this lookup, for each test method.
	 */
	@SuppressWarnings("unchecked")
	private BaseRepository<ModelElement> repository = Services.get(BaseRepository.class);

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		destroyPersistenceService();
	}

	/**
	 * Each test starts from an empty database, on disk too.
	 */
	@Before
	public void setUp() throws Exception {
		deleteDatabase();
		getPersistenceService().commit();
	}

	@Test
	public void committedElementsAreThereAfterReopening() {
		Profile profile = new ProfileImpl();
		profile.setName("kept");
		getPersistenceService().persist(profile);
		getPersistenceService().commit();
		// The step is created after the commit above, and no commit follows it. The lookup after
		// reopening still finds it, so the test expects create to save on its own.
		TCStep step = getPersistenceService().create(new TCStepImpl("v", 1));

		// The service is destroyed here, so the finds below must come from a newly built service.
		// assertNotSame proves that they are loaded again rather than handed back from memory.
		destroyPersistenceService();
		Profile loaded = getPersistenceService().find(Profile.class, profile.getUid());
		assertNotSame(profile, loaded);
		assertEquals("kept", loaded.getName());
		assertEquals("v", getPersistenceService().find(TCStep.class, step.getUid()).getVectorID());
	}

	@Test
	public void elementsAreLoadedByUid() {
		PersistenceService service = getPersistenceService();
		TCStepImpl step = service.create(new TCStepImpl("v", 1));
		service.persist(new ProfileImpl());

		// The step is looked up as ModelElement, as its implementation class and as the TCStep
		// interface. Each lookup must return the very same object.
		assertSame(step, service.find(ModelElement.class, step.getUid()));
		assertSame(step, service.get(TCStepImpl.class, step.getUid()));
		assertSame(step, service.getReference(TCStep.class, step.getUid()));
		assertSame(step, repository.find(step.getUid()));
		// Looking up a step's uid as a Profile gives null, not an exception.
		assertNull(service.find(Profile.class, step.getUid()));
		assertEquals(List.of(step), List.copyOf(repository.findAll(TCStepImpl.class)));
		// The step and the profile were both stored, so findAll over the common base class counts
		// 2.
		assertEquals(2, repository.findAll(ModelElementImpl.class).size());
		assertTrue(service.contains(step));

		// refresh must drop the unsaved duration 5 and bring back the stored value 1.
		step.setStepDuration(5);
		service.refresh(step);
		assertEquals(1, step.getStepDuration());
	}

	@Test
	public void updatesOfDetachedElementsAreSaved() {
		TCStepImpl one = getPersistenceService().create(new TCStepImpl("one", 1));
		TCStepImpl two = getPersistenceService().create(new TCStepImpl("two", 2));
		TCStepImpl three = getPersistenceService().create(new TCStepImpl("three", 3));
		// The service is gone, so one, two and three are detached objects when their durations
		// change below.
		destroyPersistenceService();

		one.setStepDuration(10);
		two.setStepDuration(20);
		three.setStepDuration(30);
		ModelElement updated = repository.update(one);
		// update merges a detached element and returns a different, managed instance, which the
		// service now contains.
		assertNotSame(one, updated);
		assertTrue(getPersistenceService().contains(updated));
		// The list form returns one merged element for each element it is given, here 2.
		assertEquals(2, repository.update(List.<ModelElement> of(two, three)).size());
		assertTrue(repository.save());

		destroyPersistenceService();
		// This query runs on a fresh service, so it sees only what save committed. Ordering by
		// stepNumber fixes the order of the three durations.
		assertEquals(List.of(10L, 20L, 30L), getPersistenceService().getResultListByQuery(
				"SELECT s.stepDuration FROM TCStepImpl s ORDER BY s.stepNumber", Long.class));
	}

	@Test
	public void removalsAreSaved() {
		PersistenceService service = getPersistenceService();
		TCStepImpl one = service.create(new TCStepImpl("one", 1));
		TCStepImpl two = service.create(new TCStepImpl("two", 2));
		TCStepImpl three = service.create(new TCStepImpl("three", 3));
		TCStepImpl four = service.create(new TCStepImpl("four", 4));
		Profile profile = service.create(new ProfileImpl());

		// Four ways of removing are each used once: a single element, a list of interfaces, a list
		// of implementations, and a class with a uid.
		repository.remove(one);
		repository.remove(List.<ModelElement> of(two));
		repository.removeImpl(List.of(three));
		service.remove(TCStepImpl.class, four.getUid());
		// The removals are already visible to queries before save.
		assertTrue(repository.findAll(TCStepImpl.class).isEmpty());
		repository.save();
		destroyPersistenceService();
		// Only the profile survives reopening, which shows that save wrote all four removals.
		assertEquals(List.of(profile), List.copyOf(repository.findAll(ModelElementImpl.class)));

		assertTrue(repository.clearDatabase());
		repository.save();
		destroyPersistenceService();
		assertTrue(repository.findAll(ModelElementImpl.class).isEmpty());
	}

	@Test
	public void rollbackAndRevertDropUnsavedWork() {
		PersistenceService service = getPersistenceService();
		TCStepImpl saved = new TCStepImpl("saved", 1);
		service.persist(saved);
		// saved is committed and is the baseline that rollback and revert must return to.
		repository.save();

		TCStepImpl flushed = new TCStepImpl("flushed", 2);
		service.persist(flushed);
		service.flush();
		service.clear();
		// flush wrote the step inside the open transaction and clear emptied memory, so this find
		// must read flushed but uncommitted data.
		assertNotNull(service.find(TCStep.class, flushed.getUid()));
		service.rollback();
		assertNull(service.find(TCStep.class, flushed.getUid()));

		service.persist(new TCStepImpl("reverted", 3));
		service.find(TCStepImpl.class, saved.getUid()).setVectorID("changed");
		// revert must drop both an unsaved new step and an unsaved change to a loaded step,
		// leaving only "saved".
		assertTrue(repository.revert());
		assertEquals(List.of("saved"), service.getResultListByQuery("SELECT s.vectorID FROM TCStepImpl s", String.class));
	}

	@Test
	public void unknownUidsFail() {
		// An unknown uid fails at once, as EntityNotFoundException from getReference and as
		// IllegalArgumentException from remove by class and uid.
		assertThrows(EntityNotFoundException.class, () -> getPersistenceService().getReference(TCStepImpl.class, "unknown"));
		assertThrows(IllegalArgumentException.class, () -> getPersistenceService().remove(TCStepImpl.class, "unknown"));
	}

}
