package com.veltaren.loginhmac.listeners;

import com.veltaren.loginhmac.models.UserProfile;

/**
 * Interface para retornar o UserProfile do servidor para as classes que implementam o LoginHmac.
 */
public interface LoginHmacListener {

    /**
     * Success path only; failures arrive through callbackErrorLoginHmac instead.
     */
    public void callbackLoginHmac(UserProfile user);

    public void callbackErrorLoginHmac(int code, String error);

}
