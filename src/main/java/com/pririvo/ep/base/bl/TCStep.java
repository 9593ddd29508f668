package com.pririvo.ep.base.bl;

/**
 * Interface for a test case step.
 */
public interface TCStep extends ModelElement {
	/**
	 * @return number of the step
	 */
	public long getStepNumber();

	/**
	 * Sets the TCStep number.
	 * 
	 * @param stepNumber
	 *            TCStep number
	 */
	public void setStepNumber(long stepNumber);

	/**
	 * @return duration or simstep length
	 */
	public long getStepDuration();

	/**
	 * @param stepDuration
	 *            sets the step duration
	 */
	public void setStepDuration(long stepDuration);

	/**
	 * @return the vectorID of the TCStep
	 */
	public String getVectorID();

	/**
	 * @param vectorID
	 *            sets the vectorID of this TCStep
	 */
	public void setVectorID(String vectorID);

}
