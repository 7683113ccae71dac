package com.ibm.ccl.ua.wizards;

import org.eclipse.core.runtime.CoreException;

/**
 * 
 * <p>
 * An operation that can be executed.
 * </p>
 */
public interface IOperation {
    /**
     * Method called to do this operation.
     */
    public void execute() throws CoreException;
}
