// Stand-in for the Play services delegate-created listener, as the deferred lifecycle helper b uses it.
package com.google.android.gms.a;

/**
 * Told once the delegate has been created.
 */
public interface e<T extends a> {

    void a(T delegate);
}
