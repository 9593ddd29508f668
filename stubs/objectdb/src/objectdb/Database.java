/*
 * Stand-in for ObjectDB, which no registry here serves: the database file and the entity factory
 * (EntityManagerFactory) over it. It has only what this bundle calls.
 */
package objectdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.PersistenceException;
import javax.persistence.Transient;

/**
 * One database file: the persistent fields of each committed entity under its id. The file is
 * read when the factory opens and written whole at each commit.
 */
class Database implements InvocationHandler {

	/**
	 * The persistent fields of one entity and the name of its class.
	 */
	record Snapshot(String type, HashMap<String, Object> fields) implements Serializable {
	}

	final File file;
	final ClassLoader loader;
	/**
	 * The entity classes known so far, for their named queries.
	 */
	final Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
	final Map<Object, Snapshot> committed;

	@SuppressWarnings("unchecked")
	Database(File file, ClassLoader loader) {
		this.file = file;
		this.loader = loader;
		if (!file.exists()) {
			committed = new LinkedHashMap<Object, Snapshot>();
			return;
		} // end if
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			committed = (Map<Object, Snapshot>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new PersistenceException("Cannot read " + file, e);
		}
	}


	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "createEntityManager":
			return new Session(this).manager;
		case "getProperties":
			return Map.of("objectdb.connection.path", file.getAbsolutePath());
		case "close":
			return null;
		default:
			throw new UnsupportedOperationException(method.toString());
		}
	} // end method invoke


	/**
	 * Applies the changes of a transaction (a null snapshot removes) and writes the file.
	 */
	synchronized void commit(Map<Object, Snapshot> changes) {
		changes.forEach((id, snapshot) -> {
			if (snapshot == null) {
				committed.remove(id);
			} else {
				committed.put(id, snapshot);
			}
		});
		write(file, committed);
	} // end method commit


	/**
	 * @return a started thread that writes what is committed now into the folder, under the name
	 *         of the database file
	 */
	Thread backup(File folder) {
		Map<Object, Snapshot> copy;
		synchronized (this) {
			copy = new LinkedHashMap<Object, Snapshot>(committed);
		}
		Thread thread = new Thread(() -> write(new File(folder, file.getName()), copy), "objectdb backup");
		thread.start();
		return thread;
	} // end method backup


	private static void write(File target, Map<Object, Snapshot> content) {
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target))) {
			out.writeObject(content);
		} catch (IOException e) {
			throw new PersistenceException("Cannot write " + target, e);
		}
	} // end method write


	String namedQuery(String name) {
		for (Class<?> type : classes) {
			for (NamedQuery query : type.getAnnotationsByType(NamedQuery.class)) {
				if (query.name().equals(name)) {
					return query.query();
				} // end if
			} // end for
		} // end for
		throw new IllegalArgumentException("Unknown named query " + name);
	} // end method namedQuery


	/**
	 * Builds an entity through its no-argument constructor and gives it the snapshot's fields.
	 */
	Object create(Snapshot snapshot) throws ReflectiveOperationException {
		Class<?> type = Class.forName(snapshot.type(), true, loader);
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object entity = constructor.newInstance();
		fill(entity, snapshot);
		classes.add(type);
		return entity;
	} // end method create


	/**
	 * @return the non-static, non-transient fields of the class and its superclasses
	 */
	static List<Field> fields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isAnnotationPresent(Transient.class)) {
					field.setAccessible(true);
					fields.add(field);
				} // end if
			} // end for
		} // end for
		return fields;
	} // end method fields


	static Snapshot snapshot(Object entity) throws ReflectiveOperationException {
		HashMap<String, Object> values = new HashMap<String, Object>();
		for (Field field : fields(entity.getClass())) {
			values.putIfAbsent(field.getName(), field.get(entity));
		} // end for
		return new Snapshot(entity.getClass().getName(), values);
	} // end method snapshot


	static void fill(Object entity, Snapshot snapshot) throws ReflectiveOperationException {
		for (Field field : fields(entity.getClass())) {
			if (snapshot.fields().containsKey(field.getName())) {
				field.set(entity, snapshot.fields().get(field.getName()));
			} // end if
		} // end for
	} // end method fill


	/**
	 * @return the value of the @Id field
	 * @throws IllegalArgumentException
	 *             where the object is not an entity
	 */
	static Object id(Object entity) throws ReflectiveOperationException {
		for (Field field : fields(entity.getClass())) {
			if (field.isAnnotationPresent(Id.class)) {
				return field.get(entity);
			} // end if
		} // end for
		throw new IllegalArgumentException(entity.getClass().getName() + " is not an entity");
	} // end method id


	static Object value(Object entity, String name) throws ReflectiveOperationException {
		for (Field field : fields(entity.getClass())) {
			if (field.getName().equals(name)) {
				return field.get(entity);
			} // end if
		} // end for
		throw new IllegalArgumentException(entity.getClass().getName() + " has no field " + name);
	} // end method value


	/**
	 * @return whether the class is named so, as an entity or by the simple name of itself or of
	 *         any class or interface it extends ("Object" names every class)
	 */
	static boolean isA(Class<?> type, String name) {
		if (type == null) {
			return false;
		} // end if
		Entity entity = type.getAnnotation(Entity.class);
		if (type.getSimpleName().equals(name) || entity != null && entity.name().equals(name)) {
			return true;
		} // end if
		for (Class<?> implemented : type.getInterfaces()) {
			if (isA(implemented, name)) {
				return true;
			} // end if
		} // end for
		return isA(type.getSuperclass(), name);
	} // end method isA


	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	} // end method proxy

} // end class Database
