/*
 * Stand-in for ObjectDB, which no registry here serves: a small JPA provider that keeps the
 * entities of a persistence unit in one database file. It has only what this bundle calls.
 */
package objectdb;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens the persistence units of META-INF/persistence.xml, as found by the thread's context class
 * loader. "$objectdb" in the unit's javax.persistence.jdbc.url stands for the objectdb.home system
 * property.
 */
public class Provider implements PersistenceProvider {

	@Override
	public EntityManagerFactory createEntityManagerFactory(String unitName, @SuppressWarnings("rawtypes") Map map) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> files = loader.getResources("META-INF/persistence.xml");
			while (files.hasMoreElements()) {
				try (InputStream in = files.nextElement().openStream()) {
					NodeList units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("persistence-unit");
					for (int i = 0; i < units.getLength(); i++) {
						Element unit = (Element) units.item(i);
						if (unit.getAttribute("name").equals(unitName)) {
							return open(unit, loader);
						} // end if
					} // end for
				}
			} // end while
			return null;
		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			throw new PersistenceException("Cannot open the persistence unit " + unitName, e);
		}
	} // end method createEntityManagerFactory


	private EntityManagerFactory open(Element unit, ClassLoader loader) throws ClassNotFoundException {
		String url = null;
		NodeList properties = unit.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			if (property.getAttribute("name").equals("javax.persistence.jdbc.url")) {
				url = property.getAttribute("value");
			} // end if
		} // end for
		Database database = new Database(new File(url.replace("$objectdb", System.getProperty("objectdb.home", "."))), loader);
		NodeList classes = unit.getElementsByTagName("class");
		for (int i = 0; i < classes.getLength(); i++) {
			database.classes.add(Class.forName(classes.item(i).getTextContent().trim(), false, loader));
		} // end for
		return Database.proxy(EntityManagerFactory.class, database);
	} // end method open


	@Override
	public EntityManagerFactory createContainerEntityManagerFactory(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void generateSchema(PersistenceUnitInfo info, @SuppressWarnings("rawtypes") Map map) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean generateSchema(String persistenceUnitName, @SuppressWarnings("rawtypes") Map map) {
		throw new UnsupportedOperationException();
	}


	@Override
	public ProviderUtil getProviderUtil() {
		throw new UnsupportedOperationException();
	}

} // end class Provider
