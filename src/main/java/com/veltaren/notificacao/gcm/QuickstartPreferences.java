/*
 * Shared string constants: the REGISTRATION_* and UNREGISTRATION_* values are local broadcast
 * actions sent by RegistrationIntentService, and SENT_TOKEN_TO_SERVER is a boolean key in default
 * preferences.
 */
package com.veltaren.notificacao.gcm;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String UNREGISTRATION_COMPLETE = "unregistrationComplete";
    public static final String UNREGISTRATION_FAILED = "unregistrationFailed";
    public static final String REGISTRATION_FAILED = "registrationFailed";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
