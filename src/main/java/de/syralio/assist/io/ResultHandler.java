package de.syralio.assist.io;

import org.a.a.c;

/**
 * Callback contract that receives either a typed result or an error object.
 */
public interface ResultHandler<Result> {

    public void onResult(Result result);

    public void onError(c error);

}
