package com.pririvo.ep.base.bl.impl;

import com.pririvo.ep.base.bl.NamedElement;

import javax.persistence.MappedSuperclass;

/**
 * Base class for all model elements which have a name.
 */
@MappedSuperclass
public abstract class NamedElementImpl extends ModelElementImpl implements NamedElement {

	private String name;

	/**
	 * @return the name of this model element
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

}
