/*
 * Stand-in for ObjectDB, which no registry here serves: the EntityManager and its
 * EntityTransaction. It has only what this bundle calls.
 */
package objectdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;

/**
 * One managed instance per id. Flushing puts the state of the managed entities into the open
 * transaction; commit writes it to the database, rollback drops it and detaches every entity.
 */
class Session implements InvocationHandler {

	final Database database;
	final EntityManager manager = Database.proxy(EntityManager.class, this);
	private final EntityTransaction transaction = Database.proxy(EntityTransaction.class, this);
	private final Map<Object, Object> managed = new LinkedHashMap<Object, Object>();
	private final Set<Object> removed = new HashSet<Object>();
	/**
	 * What the open transaction has flushed; a null snapshot stands for a removed entity.
	 */
	private final Map<Object, Database.Snapshot> flushed = new LinkedHashMap<Object, Database.Snapshot>();
	private boolean active;

	Session(Database database) {
		this.database = database;
	}


	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "persist":
			persist(args[0]);
			return null;
		case "merge":
			return merge(args[0]);
		case "remove":
			remove(args[0]);
			return null;
		case "refresh":
			Database.fill(managed(args[0]), found(Database.id(args[0]), read(Database.id(args[0]))));
			return null;
		case "contains":
			return managed.get(Database.id(args[0])) == args[0];
		case "find":
			return find((Class<?>) args[0], args[1]);
		case "getReference":
			return found(args[1], find((Class<?>) args[0], args[1]));
		case "clear":
			managed.clear();
			removed.clear();
			return null;
		case "flush":
			flush();
			return null;
		case "getTransaction":
			return transaction;
		case "createQuery":
			return new JpqlQuery(this, (String) args[0]).query;
		case "createNamedQuery":
			return new JpqlQuery(this, database.namedQuery((String) args[0])).query;
		case "close":
		case "setFlushMode":
			return null;
		case "begin":
			if (active) {
				throw new IllegalStateException("The transaction is active already");
			} // end if
			active = true;
			return null;
		case "commit":
			inactive();
			flush();
			database.commit(flushed);
			flushed.clear();
			return null;
		case "rollback":
			inactive();
			flushed.clear();
			removed.clear();
			managed.clear();
			return null;
		case "isActive":
			return active;
		default:
			throw new UnsupportedOperationException(method.toString());
		}
	} // end method invoke


	private void inactive() {
		if (!active) {
			throw new IllegalStateException("No transaction is active");
		} // end if
		active = false;
	} // end method inactive


	private void persist(Object entity) throws ReflectiveOperationException {
		Object id = Database.id(entity);
		if (managed.get(id) == entity) {
			return;
		} // end if
		if (managed.containsKey(id) || read(id) != null) {
			throw new EntityExistsException("An entity with the id " + id + " exists already");
		} // end if
		managed.put(id, entity);
		removed.remove(id);
		database.classes.add(entity.getClass());
	} // end method persist


	private Object merge(Object entity) throws ReflectiveOperationException {
		Object target = find(entity.getClass(), Database.id(entity));
		if (target == null) {
			target = database.create(Database.snapshot(entity));
			persist(target);
		} else {
			Database.fill(target, Database.snapshot(entity));
		} // end if
		return target;
	} // end method merge


	void remove(Object entity) throws ReflectiveOperationException {
		Object id = Database.id(managed(entity));
		managed.remove(id);
		removed.add(id);
	} // end method remove


	private Object managed(Object entity) throws ReflectiveOperationException {
		if (entity == null || managed.get(Database.id(entity)) != entity) {
			throw new IllegalArgumentException("Not a managed entity: " + entity);
		} // end if
		return entity;
	} // end method managed


	private static <T> T found(Object id, T result) {
		if (result == null) {
			throw new EntityNotFoundException("No entity with the id " + id);
		} // end if
		return result;
	} // end method found


	/**
	 * @return the state of the entity with that id as the open transaction sees it, or null
	 */
	private Database.Snapshot read(Object id) {
		if (removed.contains(id)) {
			return null;
		} // end if
		return flushed.containsKey(id) ? flushed.get(id) : database.committed.get(id);
	} // end method read


	/**
	 * @return the managed entity of that id, where it is an instance of the type, else null
	 */
	private Object find(Class<?> type, Object id) throws ReflectiveOperationException {
		Object entity = managed.get(id);
		if (entity == null) {
			Database.Snapshot snapshot = read(id);
			if (snapshot == null) {
				return null;
			} // end if
			entity = database.create(snapshot);
			managed.put(id, entity);
		} // end if
		return type.isInstance(entity) ? entity : null;
	} // end method find


	private void flush() throws ReflectiveOperationException {
		for (Map.Entry<Object, Object> entry : managed.entrySet()) {
			flushed.put(entry.getKey(), Database.snapshot(entry.getValue()));
		} // end for
		for (Object id : removed) {
			flushed.put(id, null);
		} // end for
		removed.clear();
	} // end method flush


	/**
	 * @return every entity that the open transaction sees, flushed first
	 */
	List<Object> all() throws ReflectiveOperationException {
		flush();
		Set<Object> ids = new LinkedHashSet<Object>(database.committed.keySet());
		ids.addAll(flushed.keySet());
		List<Object> entities = new ArrayList<Object>();
		for (Object id : ids) {
			Object entity = find(Object.class, id);
			if (entity != null) {
				entities.add(entity);
			} // end if
		} // end for
		return entities;
	} // end method all

} // end class Session

