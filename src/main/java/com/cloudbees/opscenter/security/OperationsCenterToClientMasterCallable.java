package com.cloudbees.opscenter.security;

import hudson.remoting.Callable;

import java.io.Serial;

/**
 * Base of the callables that the operations center sends to run on a connected controller.
 *
 * @param <V> the result type.
 * @param <T> the exception type.
 */
public abstract class OperationsCenterToClientMasterCallable<V, T extends Throwable> implements Callable<V, T> {

    @Serial
    private static final long serialVersionUID = 1;
}
