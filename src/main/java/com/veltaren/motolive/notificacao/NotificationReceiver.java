/*
 * Turns an incoming push broadcast into a relaunch of MainActivity that carries the broadcast's
 * extras. Whether it launches depends on the type extra and on MyApplication.isActivityVisible().
 * onReceive just delegates to the static notifyUser.
 */
package com.veltaren.motolive.notificacao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.notificacao.gcm.models.Notificacao;

public class NotificationReceiver extends BroadcastReceiver {

    private static final int NOTIFY_ME_ID=1337;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        notifyUser(context, intent);
    }

    public static void notifyUser(Context context, Intent intent) {
        String notif_msg = "";
        if (intent.hasExtra(Notificacao.KEY_MSG)) {
            notif_msg = intent.getStringExtra(Notificacao.KEY_MSG);
        }

        Log.d("<*> BROADCAST NOTIF", "onNotificationReceive "+notif_msg);

        // Here you may issue a Notification to the user
        // or start a service, or start an Activity
        Intent newIntent = new Intent(context, MainActivity.class);
        newIntent.putExtras(intent.getExtras());
        // NEW_TASK is needed to start an activity from a receiver's context, and with CLEAR_TASK
        // the existing task is wiped so MainActivity starts as its only activity.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (intent.getStringExtra(Notificacao.KEY_TIPO).equals(NotificacaoCorrida.TIPO_USUARIO_INATIVADO)) {
            // Logout runs whether or not the app is visible; only the relaunch depends on
            // visibility.
            LoginHmac.logout(context);

            if (MyApplication.isActivityVisible()) {
                context.startActivity(newIntent);
            }
        }
        else if(intent.getStringExtra(Notificacao.KEY_TIPO).equals(NotificacaoCorrida.TIPO_CORRIDA_MT_FINALIZADA)){
            if (MyApplication.isActivityVisible()) {
                context.startActivity(newIntent);
            }
        }
        else {
            // For all other types the app is brought up only when it is in the background, and a
            // visible app is left alone.
            if (!MyApplication.isActivityVisible()) {
                context.startActivity(newIntent);
            }
        }
    }
}
