package com.pririvo.ep.dal.persist.impl;

import com.pririvo.ep.base.bl.ModelElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * This is the persistence layer API which wraps an EntityManager for ObjectDB objects.
 * A transaction is kept open at all times - commit and rollback start a new one,
 * close rolls back the open transaction.
 */
public class PersistenceService {

	protected EntityManager entityManager;

	public PersistenceService(EntityManager entityManager) {
		this.entityManager = entityManager;
		// AUTO makes pending changes visible to queries without an explicit flush.
		entityManager.setFlushMode(FlushModeType.AUTO);
		EntityTransaction transaction = entityManager.getTransaction();
		// Every other method relies on a transaction being active from construction on.
		transaction.begin();
	}

	/**
	 * Rolls back the open transaction and closes the entity manager.
	 */
	public void close() {
		EntityTransaction transaction = entityManager.getTransaction();
		try {
			// Uncommitted changes are discarded. The entity manager is closed even if the rollback
			// throws.
			transaction.rollback();
		} finally {
			entityManager.close();
		}
	}

	/**
	 * Clears the object cache of manager of this service
	 */
	public void clear() {
		entityManager.clear();
	}

	/**
	 * called when a new entity is created - which is persisted in the db
	 * immediately
	 * @param obj
	 *            an instance of ModelElement
	 * @deprecated this method commits the current transaction; prefer persist and commit
	 *             the changes together
	 */
	@Deprecated
	public <T extends ModelElement> T create(T obj) {
		persist(obj);
		// This commits everything pending in the transaction, not only obj.
		commit();
		return obj;
	}

	/**
	 * persists an instance to the current database
	 */
	public <T extends ModelElement> void persist(T obj) {
		EntityManager em = getEntityManager();
		em.persist(obj);
	}

	/**
	 * called when a modified entity is stored locally
	 * 
	 * @param obj
	 */
	public <T extends ModelElement> T update(T obj) {
		EntityManager em = getEntityManager();
		// merge returns the managed copy. Callers must use the returned object; the argument stays
		// unmanaged.
		return em.merge(obj);
	}

	/**
	 * reloads the state of the entity from the db
	 * 
	 * @param obj
	 */
	public <T extends ModelElement> void refresh(T obj) {
		EntityManager em = getEntityManager();
		em.refresh(obj);
	}

	public void commit() {
		EntityManager em = getEntityManager();
		EntityTransaction transaction = em.getTransaction();
		try {
			transaction.commit();
		} finally {
			// A new transaction is begun whether or not the commit succeeded, so the service
			// always has one open. A commit exception is rethrown unchanged.
			transaction.begin();
		}
	}

	public void rollback() {
		EntityManager em = getEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.rollback();
		// Pending changes are discarded and a fresh transaction replaces the old one.
		transaction.begin();
	}

	/**
	 * forces all local objects to be synched with the db
	 */
	public void flush() {
		EntityManager em = getEntityManager();
		em.flush();
	}

	/**
	 * Begins a new transaction and returns it, or returns null if a transaction is already active.
	 *
	 * @return the transaction or null
	 */
	public EntityTransaction getTransaction() {
		EntityTransaction transaction = getEntityManager().getTransaction();
		// The constructor, commit and rollback all leave a transaction active, so this returns
		// null unless the transaction was ended some other way.
		if (transaction.isActive()) {
			return null;
		}
		transaction.begin();
		return transaction;
	}

	/**
	 * Removes the instance with the given UID
	 * 
	 * @param uid
	 */
	public <T extends ModelElement> void remove(Class<T> clazz, String uid) {
		EntityManager em = getEntityManager();
		// An unknown uid makes find return null, which remove then rejects with an
		// IllegalArgumentException.
		T obj = em.find(clazz, uid);
		em.remove(obj);
	}

	/**
	 * Removes the given instance
	 * 
	 * @param obj
	 */
	public <T extends ModelElement> void remove(T obj) {
		EntityManager em = getEntityManager();
		em.remove(obj);
	}

	/**
	 * Checks whether the instance is managed by the entity manager
	 * 
	 * @param obj
	 */
	public <T extends ModelElement> boolean contains(T obj) {
		EntityManager em = getEntityManager();
		return em.contains(obj);
	}

	/**
	 * get an instance by its UID from the db - the type is used for autocasting
	 * 
	 * @param uid
	 * @return
	 */
	public <T extends ModelElement> T get(Class<T> clazz, Object uid) {
		EntityManager em = getEntityManager();
		return em.find(clazz, uid);
	}

	/**
	 * get an instance by its UID from the db - the type is used for autocasting
	 * 
	 * @param uid
	 * @return
	 */
	public <T extends ModelElement> T find(Class<T> clazz, String uid) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The ObjectDB lazy result-fetch hint is passed as a find property.
		map.put("objectdb.result-fetch", "LAZY");
		EntityManager em = getEntityManager();
		return em.find(clazz, uid, map);
	}

	/**
	 * get an instance by its UID from the db - the type is used for autocasting
	 * 
	 * @param uid
	 * @return
	 */
	public <T extends ModelElement> T getReference(Class<T> clazz, String uid) {
		EntityManager em = getEntityManager();
		// May return an uninitialised reference without reading the db. An unknown uid shows up
		// only on first access, as an EntityNotFoundException.
		return em.getReference(clazz, uid);
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T extends ModelElement> T getModelElementByNamedQuery(String queryName, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createNamedQuery(queryName, clazz);
		// Parameters are positional and numbered from 1. In every String argument, '*' is turned
		// into '%', so a literal '*' cannot be matched; other types are bound unchanged. The other
		// query methods bind their arguments the same way.
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		// getSingleResult throws NoResultException on zero rows and NonUniqueResultException on
		// more than one.
		return q.getSingleResult();
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T extends ModelElement> List<T> getModelElementsByNamedQuery(String queryName, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createNamedQuery(queryName, clazz);
		q.setFlushMode(FlushModeType.AUTO);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getResultList();
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T extends ModelElement> T getModelElementByQuery(String query, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createQuery(query, clazz);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getSingleResult();
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T extends ModelElement> List<T> getModelElementsByQuery(String query, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createQuery(query, clazz);
		// The ObjectDB hint asks for results to be fetched lazily.
		q.setHint("objectdb.result-fetch", "LAZY");
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getResultList();
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T> T getSingleResultByNamedQuery(String queryName, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createNamedQuery(queryName, clazz);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getSingleResult();
	}

	/**
	 * get a single result by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T> T getSingleResultByQuery(String query, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createQuery(query, clazz);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getSingleResult();
	}

	/**
	 * Gets the unique model element by query with LAZY loading.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T> T getSpecialSingleResultByQuery(String query, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createQuery(query, clazz);
		q.setHint("objectdb.result-fetch", "LAZY");
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getSingleResult();
	}

	/**
	 * Gets the unique model element by query.
	 *
	 * @param <T>
	 *            the generic type
	 * @param queryName
	 *            the query name
	 * @param clazz
	 *            the clazz
	 * @param args
	 *            the element to be queried for
	 * @return the model element by query
	 */
	public <T> List<T> getResultListByQuery(String query, Class<T> clazz, Object... args) {
		EntityManager em = getEntityManager();
		TypedQuery<T> q = em.createQuery(query, clazz);
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof String) {
				arg = asLike((String) arg);
			}
			q.setParameter(i + 1, arg);
		}
		return q.getResultList();
	}

	/**
	 * Update.
	 * Method is still in work as of now. INFO: We DO NOT convert '*' to '%'
	 * intentionally.
	 *
	 * @param queryName
	 *            the query name
	 * @param args
	 *            the element to be queried for
	 */
	public void updateByNamedQuery(String queryName, Object... args) {
		EntityManager em = getEntityManager();
		Query query = em.createNamedQuery(queryName);
		query.executeUpdate();
	}

	/**
	 * Update.
	 * Method is still in work as of now. INFO: We DO NOT convert '*' to '%'
	 * intentionally.
	 *
	 * @param query
	 *            the query
	 * @param args
	 *            the element to be queried for
	 */
	public void updateQuery(String query, Object... args) {
		EntityManager em = getEntityManager();
		Query q = em.createQuery(query);
		q.executeUpdate();

	}

	private EntityManager getEntityManager() {
		return entityManager;
	}

	private String asLike(String name) {
		// For example, "ab*c*" becomes "ab%c%". Only '*' is mapped; an existing '%' or '_' passes
		// through and also acts as a wildcard.
		return name.replace('*', '%');
	}

}
