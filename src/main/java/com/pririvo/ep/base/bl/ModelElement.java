package com.pririvo.ep.base.bl;

/**
 * Interface supported by all model elements
 */
public interface ModelElement {

    /**
     * @return unique ID
     */
    public String getUid();

}
