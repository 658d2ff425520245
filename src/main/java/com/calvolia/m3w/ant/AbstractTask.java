package com.calvolia.m3w.ant;

import org.apache.tools.ant.Task;

/**
 * The Class AbstractTask is extends {@link Task}. The base of the m3w ant tasks.
 */
public abstract class AbstractTask extends Task {

    /**
     * Checks if a value is empty.
     *
     * @param value the value
     * @return true, if the value is null or ""
     */
    protected boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
