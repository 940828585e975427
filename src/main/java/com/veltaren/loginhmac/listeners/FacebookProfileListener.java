package com.veltaren.loginhmac.listeners;

import com.veltaren.loginhmac.models.FacebookProfile;
import com.veltaren.loginhmac.models.UserProfile;

/** Retorno dos métodos utilizados pelos dados da classe FacebookProfile
 */
public interface FacebookProfileListener {
    void callbackErrorFacebookProfile(int code, String error);
    /**
     * The Facebook profile and the UserProfile from the login arrive through separate callbacks.
     */
    void callbackFacebookProfile(FacebookProfile profile);
    void callbackLoginFacebookProfile(UserProfile profile);

}
