package com.pririvo.ep.dal.provider.impl;

import com.pririvo.ep.dal.provider.PersistenceManagerProvider;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

public class OdbPersistenceManagerProvider implements PersistenceManagerProvider {

	public static final String ID = "objectDB";

	private static final String PERSISTENCE_UNIT_ODB = "eppdb";
	private static final String DB_FILE = "eppdb.odb";
	private EntityManagerFactory factory;
	private File dbPath;


	@Override
	public String getId() {
		return ID;
	}


	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		if (factory == null) {
			// The factory is created lazily from the "eppdb" persistence unit. close() nulls it,
			// so the next call reopens the db.
			factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_ODB);
		} // end if
		return factory;
	} // end method getEntityManagerFactory


	@Override
	public File getDBPath() {
		// While open, the path comes from the factory's connection path. While closed, it is
		// objectdb.home plus "eppdb.odb". If neither is available, the last known path is
		// returned, which may be null.
		if (factory != null) {
			// open situation
			String dbpath = (String) factory.getProperties().get("objectdb.connection.path");
			dbPath = new File(dbpath);
		} else {
			// closed situation
			String dbpath = System.getProperty("objectdb.home");
			if (dbpath != null) {
				// we have enough info
				dbPath = new File(dbpath, DB_FILE);
			} // end if
		} // end if
		return dbPath;
	} // end method getDBPath


	@Override
	public void backup(File backupFile) throws IOException {
		final File dbFile = getDBPath();

		if (factory != null) {
			// we have an open odb
			EntityManager em = factory.createEntityManager();
			// The ObjectDB backup query returns the thread doing the backup. It is joined so that
			// the files are complete before copying.
			TypedQuery<Thread> backupQuery = em.createQuery("objectdb backup", Thread.class);
			// create temp dir in the same directory as the db path
			final Path backupDir = Files.createTempDirectory(dbFile.getParentFile().toPath(), "BAK");
			backupQuery.setParameter("target", backupDir.toFile());
			Thread backupThread = backupQuery.getSingleResult();
			try {
				backupThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("backup interrupted");
			}
			em.close();
			// copy the db file out of the backup dir and delete the backup dir
			Files.walkFileTree(backupDir, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					// Only the file named like the db is copied to backupFile, replacing any
					// existing file. Every visited file is deleted, and postVisitDirectory then
					// removes the emptied directories, including backupDir.
					if (file.getFileName().toString().equals(dbFile.getName())) {
						Files.copy(file, backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} // end if
					Files.delete(file);

					return FileVisitResult.CONTINUE;
				} // end method visitFile


				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					Files.delete(dir);
					return FileVisitResult.CONTINUE;
				} // end method postVisitDirectory

			});
		} else {
			// not open
			Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

	} // end method backup


	@Override
	public void close() {
		if (factory == null) {
			return;
		} // end if

		factory.close();
		factory = null;
	} // end method close


	@Override
	public void clearFiles() {
		// The path must be read before close(), because once the factory is null it is derived
		// from objectdb.home instead.
		File path = getDBPath();
		close();
		// delete db file and its companion '$' file
		if (path != null) {
			// The companion file is the db path with "$" appended, e.g. eppdb.odb becomes
			// eppdb.odb$.
			File companionPath = new File(path.getPath() + "$");
			try {
				Files.deleteIfExists(path.toPath());
				Files.deleteIfExists(companionPath.toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} // end try
		} // end if
	} // end method clearFiles


	@Override
	public void openFile(File path) throws Exception {
		File dbpath = getDBPath();
		// The given file replaces the db file in use.
		Files.copy(path.toPath(), dbpath.toPath(), StandardCopyOption.REPLACE_EXISTING);
	} // end method openFile

} // end class OdbPersistenceManagerProvider
