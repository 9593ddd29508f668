/*
 * Checks the services that Declarative Services registers, the overrides kept by Services, and how
 * PersistenceManagerImpl picks a provider from the epp.database system property. tearDown clears
 * the overrides and the property after each test, so neither carries over into later tests.
 */
package com.pririvo.ep.base.dal.tests.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.pririvo.ep.base.bl.repository.ProfileRepository;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.core.Services;
import com.pririvo.ep.dal.persist.PersistenceManager;
import com.pririvo.ep.dal.persist.impl.PersistenceManagerImpl;
import com.pririvo.ep.dal.provider.PersistenceManagerProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The services as Declarative Services wires them, and the choice of the provider.
 */
public class IT_ServicesTest extends BaseTest {

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		destroyPersistenceService();
	}

	@After
	public void tearDown() throws Exception {
		Services.clearOverrides();
		System.clearProperty(PersistenceManagerImpl.DATABASE_ARG);
	}

	@Test
	public void servicesAreWiredAndCanBeOverridden() {
		PersistenceManager manager = Services.get(PersistenceManager.class);
		// A manager without providers throws here, so a non-null service shows that the wired
		// manager has a provider bound.
		assertNotNull(manager.getPersistenceService());
		assertNotNull(Services.get(BaseRepository.class));
		assertNotNull(Services.get(ProfileRepository.class));

		PersistenceManager override = new PersistenceManagerImpl();
		Services.addOverride(PersistenceManager.class, override);
		assertSame(override, Services.get(PersistenceManager.class));
		Services.clearOverrides();
		// An override wins until clearOverrides, and after that the originally registered instance
		// comes back.
		assertSame(manager, Services.get(PersistenceManager.class));
	}

	@Test
	public void providerIsChosenByTheDatabaseProperty() {
		assertEquals("other", chosenProvider("other"));
		// A known id picks its own provider, and an unknown value falls back to objectDB.
		assertEquals("objectDB", chosenProvider("unknown"));

		// A manager with no providers at all fails with an IllegalStateException whose message
		// names the property.
		IllegalStateException e = assertThrows(IllegalStateException.class, new PersistenceManagerImpl()::getPersistenceService);
		assertEquals("PersistenceManagerProvider is not properly setup. Maybe you misspelled the >-Depp.database< property?", e.getMessage());
	}

	/**
	 * @return the id of the provider that a new manager with the providers "objectDB" and "other"
	 *         uses where epp.database is set to the given value
	 */
	private String chosenProvider(String database) {
		System.setProperty(PersistenceManagerImpl.DATABASE_ARG, database);
		List<String> used = new ArrayList<String>();
		PersistenceManagerImpl manager = new PersistenceManagerImpl();
		for (String id : List.of("objectDB", "other")) {
			// Each provider is a proxy that answers getId with its id and, on any other call,
			// records the id and returns null. So the first recorded id belongs to the provider
			// the manager actually used.
			manager.addProvider((PersistenceManagerProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { PersistenceManagerProvider.class }, (proxy, method, args) -> {
						if (method.getName().equals("getId")) {
							return id;
						}
						used.add(id);
						return null;
					}));
		}
		// close is expected to call into the chosen provider. If nothing is recorded, get(0)
		// throws IndexOutOfBoundsException and the test fails.
		manager.close();
		return used.get(0);
	}

}
