/*
 * Generic repository that passes every call on to the PersistenceService of a PersistenceManager.
 * The manager is either injected through the setter or looked up from Services on first use.
 * Single and collection update and remove fetch the current transaction before working and commit
 * it afterwards when it is not null. removeImpl does not commit, so its removals wait for a later
 * save(), which commits, or revert(), which rolls back.
 */
package com.pririvo.ep.base.dal.internal;

import com.pririvo.ep.base.bl.ModelElement;
import com.pririvo.ep.base.bl.impl.ModelElementImpl;
import com.pririvo.ep.base.dal.impl.BaseRepository;
import com.pririvo.ep.core.Services;
import com.pririvo.ep.dal.persist.PersistenceManager;
import com.pririvo.ep.dal.persist.impl.PersistenceService;

import java.util.Collection;
import java.util.HashSet;

import javax.persistence.EntityTransaction;

/**
 * Implementation of the BaseRepository.
 */
public class BaseRepositoryImpl implements BaseRepository<ModelElement> {

	private PersistenceManager persistenceManager;

	/**
	 * Sets the persistent manager.
	 * 
	 * @param persistenceManager
	 *            persistenceManager to set
	 */
	public void setPersistenceManager(PersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	/**
	 * @return the persistenceManager
	 */
	private PersistenceManager getPersistenceManager() {
		// Lazy lookup: if no manager was injected, the one registered in Services is fetched once
		// and kept for all later calls.
		if (this.persistenceManager == null) {
			persistenceManager = Services.get(PersistenceManager.class);
		}
		return persistenceManager;
	}

	private PersistenceService getPersistenceService() {
		return getPersistenceManager().getPersistenceService();
	}

	public ModelElement find(String modelElementUid) {
		return getPersistenceService().find(ModelElement.class, modelElementUid);
	}

	public ModelElement load(String modelelementUID) {
		return getPersistenceService().find(ModelElement.class, modelelementUID);
	}

	public <E extends ModelElementImpl> Collection<E> findAll(Class<E> modelelementClass) {
		// The entity name in the query is the simple class name, so ProfileImpl.class gives
		// "select m from ProfileImpl m".
		return getPersistenceService().getModelElementsByQuery(
				new StringBuilder("select m from ").append(modelelementClass.getSimpleName()).append(" m").toString(),
				modelelementClass);
	}

	public ModelElement update(ModelElement modelelement) {
		// The transaction is obtained before the update so that the change is part of it when it
		// is committed below; with a null transaction no commit happens here.
		EntityTransaction transaction = getPersistenceService().getTransaction();
		ModelElement attachedModelElement = getPersistenceService().update(modelelement);
		if (transaction != null) {
			transaction.commit();
		}
		return attachedModelElement;
	}

	public Collection<ModelElement> update(Collection<ModelElement> modelelementCollection) {
		// For ModelElementImpl elements, equals and hashCode go by UID, so two inputs with the
		// same UID yield one entry in the returned set.
		Collection<ModelElement> attachedDMOs = new HashSet<ModelElement>();
		EntityTransaction transaction = getPersistenceService().getTransaction();
		for (ModelElement dmo : modelelementCollection) {
			ModelElement attachedModelElement = getPersistenceService().update(dmo);
			attachedDMOs.add(attachedModelElement);
		}
		if (transaction != null) {
			transaction.commit();
		}
		return attachedDMOs;
	}

	public void remove(ModelElement modelelement) {
		EntityTransaction transaction = getPersistenceService().getTransaction();
		getPersistenceService().remove(modelelement);
		if (transaction != null) {
			transaction.commit();
		}
	}

	public void remove(Collection<ModelElement> modelelementCollection) {
		EntityTransaction transaction = getPersistenceService().getTransaction();
		for (ModelElement modelelement : modelelementCollection) {
			getPersistenceService().remove(modelelement);
		}
		if (transaction != null) {
			transaction.commit();
		}
	}

	@Override
	public void removeImpl(Collection<? extends ModelElementImpl> modelelementCollection) {
		// No transaction is fetched or committed here, unlike remove(Collection); the removals
		// stay open until save() or revert().
		for (ModelElement modelelement : modelelementCollection) {
			getPersistenceService().remove(modelelement);
		}
	}

	public boolean save() {
		// The result is true whenever commit returns normally; a failing commit does not turn into
		// false here.
		getPersistenceService().commit();
		return true;
	}

	public boolean revert() {
		// The unsaved changes are rolled back and the service begins the next transaction; the db
		// files stay.
		getPersistenceService().rollback();
		return true;
	}

	public boolean clearDatabase() {
		// Bulk delete through the persistence service, the same query BaseTest.deleteDatabase
		// runs.
		getPersistenceService().updateQuery("DELETE FROM Object");
		return true;
	}

}
