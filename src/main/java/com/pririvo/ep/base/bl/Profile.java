package com.pririvo.ep.base.bl;

import java.io.File;

/**
 * Model element for a profile.
 */
public interface Profile extends NamedElement {
	/**
	 * @return file path of the profile
	 */
	public File getFilePath();

	/**
	 * @param filepath
	 *            sets the file path for the profile
	 */
	public void setFilePath(File filepath);

}
