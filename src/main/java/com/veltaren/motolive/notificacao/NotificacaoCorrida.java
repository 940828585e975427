/*
 * Holds the string codes that a push notification's type extra is compared against.
 * NotificationReceiver acts on the inactivated-user and finished-ride codes and handles every
 * other code the same way.
 */
package com.veltaren.motolive.notificacao;

public class NotificacaoCorrida {
    // Tipos possiveis de notificações; cada tipo pode ter um comportamento diferente
    public static final String TIPO_USUARIO_INATIVADO = "usuario_inativo";
    public static final String TIPO_CORRIDA_SOLICITADA = "corrida";
    public static final String TIPO_CORRIDA_ACEITA = "corrida_aceita";
    public static final String TIPO_CORRIDA_SEM_TAXISTA = "corrida_sem_taxista";
    public static final String TIPO_CORRIDA_MT_FINALIZADA = "corrida_mtfinalizada";
    public static final String TIPO_CORRIDA_US_CANCELADA = "corrida_uscancelada";
    public static final String TIPO_CORRIDA_MT_CANCELADA = "corrida_mtcancelada";
}
