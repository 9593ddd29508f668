/*
 * Checks the query methods of the persistence service on three steps that setUp persists without
 * committing, and on the Note entity declared here with a named query. Trailing arguments fill the
 * positional parameters in order, so ?1 takes the first and ?2 the second. The tests expect '*' in
 * a LIKE argument to match any run of characters. Single-result methods must throw when a query
 * matches nothing or several elements.
 */
package com.pririvo.ep.base.dal.tests.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pririvo.ep.base.bl.TCStep;
import com.pririvo.ep.base.bl.impl.ModelElementImpl;
import com.pririvo.ep.base.bl.impl.TCStepImpl;
import com.pririvo.ep.dal.persist.impl.PersistenceService;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Queries with positional arguments, '*' as wildcard and ORDER BY, named queries and single
 * results. They see what is persisted and not yet saved.
 */
public class IT_QueryTest extends BaseTest {

	/**
	 * An entity of this test with a named query.
	 */
	@Entity
	@NamedQuery(name = "Note.byText", query = "SELECT n FROM Note n WHERE n.text LIKE ?1 ORDER BY n.text DESC")
	public static class Note extends ModelElementImpl {
		/**
		 * The tests set this field directly, since Note has no accessors.
		 */
		private String text;
	}

	/**
	 * first holds v-1 with stepNumber 2 and second holds v-2 with stepNumber 1, so ordering by
	 * stepNumber puts second first.
	 */
	private TCStepImpl first;
	private TCStepImpl second;

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		destroyPersistenceService();
	}

	@Before
	public void setUp() throws Exception {
		// No commit follows, so every query below must see persisted but unsaved steps.
		deleteDatabase();
		first = new TCStepImpl("v-1", 2);
		second = new TCStepImpl("v-2", 1);
		getPersistenceService().persist(first);
		getPersistenceService().persist(second);
		getPersistenceService().persist(new TCStepImpl("w-1", 3));
	}

	@Test
	public void queriesTakePositionalArgumentsWildcardsAndOrder() {
		PersistenceService service = getPersistenceService();
		// "v*" matches v-1 and v-2 but not w-1, and both are below 5. Ordering by stepNumber then
		// gives second (1) before first (2).
		assertEquals(List.of(second, first), service.getModelElementsByQuery(
				"SELECT s FROM TCStepImpl s WHERE s.vectorID LIKE ?1 AND s.stepNumber < ?2 ORDER BY s.stepNumber", TCStepImpl.class, "v*", 5L));
		// The query names the TCStep interface, and the test expects it to find the implementation
		// too.
		assertEquals(second, service.getModelElementByQuery("SELECT s FROM TCStep s WHERE s.stepNumber == ?1", TCStep.class, 1L));
		// stepNumber > 1 keeps w-1 (3) and v-1 (2), and descending vectorID puts w-1 first.
		assertEquals(List.of("w-1", "v-1"), service.getResultListByQuery(
				"SELECT s.vectorID FROM TCStepImpl s WHERE s.stepNumber > ?1 ORDER BY s.vectorID DESC", String.class, 1L));
		assertEquals(Long.valueOf(3), service.getSingleResultByQuery("SELECT s.stepNumber FROM TCStepImpl s WHERE s.vectorID = ?1", Long.class, "w-1"));
		assertEquals(Long.valueOf(2), service.getSpecialSingleResultByQuery("SELECT s.stepNumber FROM TCStepImpl s WHERE s.vectorID = ?1", Long.class, "v-1"));
	}

	@Test
	public void namedQueriesTakePositionalArguments() {
		PersistenceService service = getPersistenceService();
		Note apple = new Note();
		apple.text = "apple";
		Note avocado = new Note();
		avocado.text = "avocado";
		service.persist(apple);
		service.persist(avocado);

		// "a*" matches both notes, and the named query's descending order puts avocado before
		// apple.
		assertEquals(List.of(avocado, apple), service.getModelElementsByNamedQuery("Note.byText", Note.class, "a*"));
		// "*pl*" matches only apple, so exactly one result is found.
		assertEquals(apple, service.getModelElementByNamedQuery("Note.byText", Note.class, "*pl*"));
		assertEquals(avocado, service.getSingleResultByNamedQuery("Note.byText", Note.class, "av*"));
	}

	@Test
	public void singleResultsFailWithNoneOrSeveral() {
		String query = "SELECT s FROM TCStepImpl s WHERE s.vectorID LIKE ?1";
		// "x*" matches nothing and "v*" matches two steps, and the single-result call must throw
		// in both cases.
		assertThrows(NoResultException.class, () -> getPersistenceService().getModelElementByQuery(query, TCStepImpl.class, "x*"));
		assertThrows(NonUniqueResultException.class, () -> getPersistenceService().getModelElementByQuery(query, TCStepImpl.class, "v*"));
	}

}
