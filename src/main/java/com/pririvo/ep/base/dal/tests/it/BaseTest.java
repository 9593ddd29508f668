/*
 * Shared helpers for integration tests: a PersistenceService cached in a static field, a database
 * wipe, memory printing and a simple stopwatch. The service is fetched from the PersistenceManager
 * in Services on first use. destroyPersistenceService drops the cache and closes the manager, so
 * the next getPersistenceService call fetches the service again. Subclasses call deleteDatabase
 * before each test and destroyPersistenceService after the class.
 */
package com.pririvo.ep.base.dal.tests.it;

import com.pririvo.ep.core.Services;
import com.pririvo.ep.dal.persist.PersistenceManager;
import com.pririvo.ep.dal.persist.impl.PersistenceService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Base class only for the integration tests.
 * 
 */
public class BaseTest {

	/**
	 * Static, so every test instance and test class in the same JVM shares one cached service.
	 */
	private static PersistenceService persistenceService;

	protected AtomicInteger counter = new AtomicInteger(1);

	protected void deleteDatabase() {
		getPersistenceService().updateQuery("DELETE FROM Object");
	}

	public PersistenceService getPersistenceService() {
		if (persistenceService == null) {
			PersistenceManager persistenceManager = Services.get(PersistenceManager.class);
			persistenceService = persistenceManager.getPersistenceService();
		}
		return persistenceService;
	}

	public static void destroyPersistenceService() {
		PersistenceManager persistenceManager = Services.get(PersistenceManager.class);
		persistenceService = null;
		persistenceManager.close();
	}

	protected long startTime;

	/**
	 * Converts a byte count to megabytes for the memory info.
	 */
	private String convertMemory(long value) {
		// Divides by 1024 and then by 1000 with integer division, so 2,048,000 bytes gives "2MB"
		// and anything under 1,024,000 bytes gives "0MB".
		return value / 1024 / 1000 + "MB";
	}

	public void memoryInfo() {
		long max = Runtime.getRuntime().maxMemory();
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();

		System.out.println("max: " + convertMemory(max));
		System.out.println("free: " + convertMemory(free));
		System.out.println("total: " + convertMemory(total));
		System.out.println("used: " + convertMemory(total - free));
		System.out.println("");
	}

	/**
	 * Remembers the current time as start time.
	 */
	public void remarkTime() {
		startTime = System.currentTimeMillis();
	}

	public void printTime(String usecase) {
		// Prints the milliseconds elapsed since the last remarkTime call.
		System.out.println(usecase + " time: " + (System.currentTimeMillis() - startTime));
	}

}
