package com.pririvo.ep.base.bl.impl;

import com.pririvo.ep.base.bl.TCStep;

import javax.persistence.Entity;

/**
 * Implementation of a test case step.
 */
@Entity
public class TCStepImpl extends ModelElementImpl implements TCStep {
	/**
	 * None of these fields is validated. Any long, including zero or negative, is accepted for
	 * number and duration.
	 */
	private long stepNumber;
	private long stepDuration;
	private String vectorID;

	/**
	 * For the persistence provider, which rebuilds stored steps.
	 */
	protected TCStepImpl() {
	}

	/**
	 * Creates a TCStepImpl with the given stepNumber and vector ID and stepLength = 1.
	 * 
	 * @param vectorId
	 *            ID of the vector containing this step
	 * @param stepNumber
	 *            number of this step
	 */
	public TCStepImpl(String vectorId, long stepNumber) {		
		this.vectorID = vectorId;
		this.stepNumber = stepNumber;
		// Duration defaults to 1. The vector ID and step number are taken from the caller
		// unchecked, and a null vector ID is kept.
		this.stepDuration = 1;
	}

	/**
	 * @return Returns the step number.
	 */
	public long getStepNumber() {
		return stepNumber;
	}

	public void setStepNumber(long stepNumber) {
		this.stepNumber = stepNumber;
	}

	/**
	 * @return the stepLength
	 */
	public long getStepDuration() {
		return stepDuration;
	}

	/**
	 * @param stepLength
	 *            the stepLength to set
	 */
	public void setStepDuration(long stepLength) {
		this.stepDuration = stepLength;
	}

	/**
	 * @return the vectorID
	 */
	public String getVectorID() {
		return vectorID;
	}

	/**
	 * @param vectorID
	 *            the vectorID to set
	 */
	public void setVectorID(String vectorID) {
		this.vectorID = vectorID;
	}

}
