package com.pririvo.ep.base.bl.impl;

import com.pririvo.ep.base.bl.ModelElement;

import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 
 * Base class for all possible model elements.
 * 
 */
@MappedSuperclass
public abstract class ModelElementImpl implements ModelElement {
	// identification values
	@Id
	private String uid;

	/**
	 * Constructs object with a filled UID to uniquely identify this element.
	 */
	protected ModelElementImpl() {
		// Every instance gets a fresh upper-case random UUID, so separately built elements differ
		// under equals.
		uid = UUID.randomUUID().toString().toUpperCase();
	}

	@Override
	public int hashCode() {
		if (uid == null) {
			return super.hashCode();
		}

		return uid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Any ModelElement with the same UID counts as equal. Without a UID, identity decides, as
		// in hashCode.
		if (!(obj instanceof ModelElement) || getUid() == null) {
			return super.equals(obj);
		}
		return getUid().equals(((ModelElement) obj).getUid());
	}

	/**
	 * @return the UID of this model element
	 */
	public String getUid() {
		return uid;
	}
}
