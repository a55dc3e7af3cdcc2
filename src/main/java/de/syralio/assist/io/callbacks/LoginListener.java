/*
 * Callback that hands over a Login object once one is available.
 */
package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.Login;

public interface LoginListener {
    void onLogin(Login login);
}
