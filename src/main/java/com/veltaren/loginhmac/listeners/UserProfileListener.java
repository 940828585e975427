package com.veltaren.loginhmac.listeners;

import com.veltaren.loginhmac.models.UserProfile;

/**
 * Interface de retorno para operações executadas no UserProfileManager.
 */
public interface UserProfileListener {

    /**
     * Single callback; this interface has no separate error method.
     */
    public void callbackUserProfile(UserProfile user);

}
