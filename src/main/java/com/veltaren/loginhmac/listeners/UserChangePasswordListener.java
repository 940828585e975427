package com.veltaren.loginhmac.listeners;

/**
 * Interface de retorno para operações executadas no UserManager.
 */
public interface UserChangePasswordListener {

    /**
     * One callback for both outcomes; success tells them apart.
     */
    public void callbackChangePassword(boolean success, String message);

}
