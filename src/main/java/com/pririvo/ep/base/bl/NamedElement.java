package com.pririvo.ep.base.bl;

/**
 * Interface for all model elements which has a name.
 */
public interface NamedElement extends ModelElement {
	/**
	 * @return model element name
	 */
	public String getName();

	/**
	 * sets new model element name
	 */
	public void setName(String name);
}
