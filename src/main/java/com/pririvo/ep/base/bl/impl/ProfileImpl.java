/*
 * Persistent profile entity that adds a file path to the inherited name and UID; getFilePath
 * returns the value setFilePath last stored.
 */
package com.pririvo.ep.base.bl.impl;

import com.pririvo.ep.base.bl.Profile;

import java.io.File;

import javax.persistence.Entity;

/**
 * Implementation for a profile.
 */
@Entity
public class ProfileImpl extends NamedElementImpl implements Profile {

	private File path;

	public File getFilePath() {
		return path;
	}

	public void setFilePath(File filepath) {
		path = filepath;
	}

}
