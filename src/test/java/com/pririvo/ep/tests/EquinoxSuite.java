/*
 * Turns a JUnit suite into a run inside an OSGi framework. Before the suite is built, testClasses
 * empties the database folder, starts the framework, installs and starts the bundles from
 * target/equinox together with target/classes, and loads the test classes through that bundle. The
 * tests thus use the bundle's own classes and services. The framework is started here and not
 * stopped by this class.
 */
package com.pririvo.ep.tests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.model.RunnerBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.BundleWiring;

/**
 * Starts Equinox with Felix SCR and the bundle (target/classes), with objectdb.home in a fresh
 * folder under target/, and runs the bundle's test classes in com.pririvo.ep.base.dal.tests.it as
 * one suite.
 */
@RunWith(EquinoxSuite.class)
public class EquinoxSuite extends Suite {

	/**
	 * Only this one package folder is scanned: listResources gets no options, so it does not
	 * recurse.
	 */
	private static final String TESTS = "com/pririvo/ep/base/dal/tests/it";

	public EquinoxSuite(Class<?> suiteClass, RunnerBuilder builder) throws Exception {
		// testClasses is an argument to super, so the framework is up before the Suite is
		// constructed.
		super(builder, suiteClass, testClasses());
	}


	private static Class<?>[] testClasses() throws Exception {
		File home = new File("target/objectdb-test");
		delete(home);
		home.mkdirs();
		// The property is set before any bundle starts, so the tests read the freshly emptied
		// folder.
		System.setProperty("objectdb.home", home.getAbsolutePath());

		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/equinox-test");
		// Storage is cleaned on the first init, so bundles left from an earlier run are not
		// reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// Exporting JUnit from the class path lets the bundle wire to the same org.junit classes
		// as this runner. Without that, the isAnnotationPresent(Test.class) check below and
		// JUnit's own lookups would not match.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.junit,org.junit.function");
		// The first FrameworkFactory found on the class path is used; if there is none, next
		// throws NoSuchElementException.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();

		// SCR and what it imports; the framework itself and the console are left out
		List<Bundle> bundles = new ArrayList<Bundle>();
		for (File jar : new File("target/equinox").listFiles()) {
			if (!jar.getName().startsWith("org.eclipse.osgi") && !jar.getName().contains("gogo")) {
				bundles.add(context.installBundle(jar.toURI().toString()));
			}
		}
		// The "reference:" prefix installs the folder in place, without copying it.
		Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
		bundles.add(bundle);
		// Every bundle is installed before any is started, so they can resolve against each other
		// whatever order the files are listed in.
		for (Bundle installed : bundles) {
			installed.start();
		}

		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String resource : bundle.adapt(BundleWiring.class).listResources(TESTS, "*.class", 0)) {
			// A path like com/x/Y.class becomes the class name com.x.Y. Nested classes such as
			// Note load too, but they are dropped because they have no @Test method.
			Class<?> testClass = bundle.loadClass(resource.replace(".class", "").replace('/', '.'));
			if (Stream.of(testClass.getMethods()).anyMatch(method -> method.isAnnotationPresent(Test.class))) {
				classes.add(testClass);
			}
		}
		// Sorting by name keeps the run order independent of how the framework lists resources.
		classes.sort(Comparator.comparing(Class::getName));
		return classes.toArray(new Class<?>[0]);
	}


	/**
	 * Deletes depth first. listFiles returns null for a plain file or a missing path, so both go
	 * straight to deleteIfExists, which accepts a missing path.
	 */
	private static void delete(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

}
