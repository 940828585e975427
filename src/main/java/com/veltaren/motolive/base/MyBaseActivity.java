/*
 * Base activity whose screens keep two receivers from onCreate on: a notification receiver that is
 * registered only between onResume and onPause, and a local receiver for the result of removing
 * the device from the server. Logging out goes in one direction. actionLogout shows a progress
 * dialog and starts the server unregistration. The result broadcast reaches onDeviceUnregistered,
 * which on success clears the local login before onLogout. onLogout dismisses the dialog, then
 * either opens MainActivity or shows an error snackbar. Each resume also checks that a location
 * provider is enabled, and the remaining methods build snackbars, dialogs and keyboard calls.
 */
package com.veltaren.motolive.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.motolive.MainActivity;
import com.veltaren.motolive.R;
import com.veltaren.notificacao.gcm.QuickstartPreferences;
import com.veltaren.notificacao.gcm.RegistrationIntentService;
import com.veltaren.utils.SnackbarCreator;

/**
 * Base for the app's activities. It listens for notification broadcasts only while resumed and for
 * device-unregistration broadcasts while it exists, and offers snackbar, dialog and keyboard
 * helpers. Subclasses must implement onReceiveNotification.
 */
public abstract class MyBaseActivity extends AppCompatActivity {

    /**
     * Built in initNotificationReceiver and registered or unregistered in the resume and pause
     * pairs, so it must be assigned before onResume runs.
     */
    protected BroadcastReceiver onNotification = null;
    /**
     * Built in initLogoutReceiver. It stays registered from onCreate until onDestroy, so every
     * living instance of a subclass receives each unregistration result.
     */
    protected BroadcastReceiver mDeviceRegistrationBroadcastReceiver = null;
    /**
     * Set only by actionLogout. It stays null in an instance that received the result without
     * starting the logout itself.
     */
    private ProgressDialog mLogoutProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are built once here so that onResume can register the same instances and
        // onPause can unregister them. The logout receiver stays registered until onDestroy, so a
        // logout answer that arrives while this screen is paused still ends the logout.
        initNotificationReceiver();
        initLogoutReceiver();
        registerLogoutReceiver();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate. Without it the local manager would keep a
        // reference to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceRegistrationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MyApplication.activityPaused in onPause, so each resume is matched by one
        // pause call.
        MyApplication.activityResumed();
        // Runs on every resume, so coming back from the location settings screen with both
        // providers still off shows the dialog again.
        checkLocationActive();

        registerNotificationReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication.activityPaused();
        // Only the notification receiver is removed here. The logout receiver is removed in
        // onDestroy.
        unregisterAllReceivers();
    }

    protected void registerNotificationReceiver() {
        final IntentFilter filter = new IntentFilter(getString(R.string.gcm_nofitication_broadcast_id));
        // Priority decides the order in which receivers of an ordered broadcast are called.
        // Together with abortBroadcast below, a resumed activity takes the notification before
        // lower-priority receivers see it.
        filter.setPriority(100);
        registerReceiver(onNotification, filter);
    }

    protected void registerLogoutReceiver() {
        // These action names must match the ones broadcast with the result of the server
        // unregistration. They are sent through LocalBroadcastManager, so only this app reaches
        // the receiver.
        IntentFilter filter = new IntentFilter(QuickstartPreferences.UNREGISTRATION_COMPLETE);
        filter.addAction(QuickstartPreferences.UNREGISTRATION_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceRegistrationBroadcastReceiver, filter);
    }

    protected void unregisterAllReceivers() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so each call must follow a registerNotificationReceiver.
        unregisterReceiver(onNotification);
    }

    /**
     * Called from the receiver's onReceive on the main thread, after the ordered broadcast has
     * already been aborted.
     */
    protected abstract void onReceiveNotification(Intent intent);

    protected void initNotificationReceiver() {
        onNotification = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("<*> BroadcastReceiver", "Entrou na onNotification MyBaseActivity!");

                // Now we can handle it! Finish broadcast...
                this.abortBroadcast();

                onReceiveNotification(intent);
            }
        };
    }

    protected void initLogoutReceiver() {
        mDeviceRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DevRegBroadcast", "received!");
                // Any action other than the two registered ones falls through both branches and is
                // ignored.
                if (intent.getAction().equals(QuickstartPreferences.UNREGISTRATION_COMPLETE)) {
                    Log.d("DevRegBroadcast", "completed!");
                    onDeviceUnregistered(true);
                }
                else if (intent.getAction().equals(QuickstartPreferences.UNREGISTRATION_FAILED)) {
                    Log.d("DevRegBroadcast", "failed");
                    onDeviceUnregistered(false);
                }
            }
        };
    }

    /**
     * Only a successful unregistration clears the local login through LoginHmac.logout. On failure
     * the user stays logged in and only the error path of onLogout runs.
     */
    protected void onDeviceUnregistered(boolean success) {
        if (!success) {
            onLogout(false);
        }
        else {
            LoginHmac.logout(this);
            onLogout(true);
        }
    }

    protected void onLogout(boolean success) {

        // The dialog is null in an instance that never called actionLogout.
        if (mLogoutProgressDialog != null)
            mLogoutProgressDialog.dismiss();

        if (success) {
            // Retornar para MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing removes this screen, so the back key does not return to it after logout.
            this.finish();
        }
        else {
            showErrorSnackbar(getString(R.string.action_logout_error));
        }
    }

    protected void actionLogout() {
        // Indeterminate progress dialog. It stays up until onLogout dismisses it when the result
        // broadcast arrives.
        mLogoutProgressDialog = ProgressDialog.show(this, "",
                        getString(R.string.action_logout_progress), true);

        // Apagando os dados do dispositivo do servidor
        RegistrationIntentService.unregisterDeviceOnServer(getApplicationContext());
    }

    protected void showInfoSnackbar(String msg) {
        // Requires the subclass layout to contain a view with id root_layout_activity, which the
        // snackbar is attached to.
        View rootView = findViewById(R.id.root_layout_activity);
        SnackbarCreator.createInfoSnackbar(this, rootView, msg).show();
    }

    protected void showErrorSnackbar(String msg) {
        View rootView = findViewById(R.id.root_layout_activity);
        SnackbarCreator.createErrorSnackbar(this, rootView, msg).show();
    }

    protected void showInfoAlertDialog(Context context, String titulo, String msg) {
        boolean isCancelable = true;
        // Cancelable defaults to true, so back and outside touches close the dialog.
        showInfoAlertDialog(context, titulo, msg, isCancelable);
    }

    protected void showInfoAlertDialog(Context context, String titulo, String msg, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(titulo)
                .setMessage(msg)
                .setCancelable(isCancelable)
                .setPositiveButton(getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        // The builder flag covers only the back key. setCanceledOnTouchOutside adds touches
        // outside the dialog to the same setting.
        alertDialog.setCancelable(isCancelable);
        alertDialog.setCanceledOnTouchOutside(isCancelable);
        alertDialog.show();
    }

    /**
     * Returns the builder instead of a shown dialog, so the caller can add more buttons or
     * settings before create and show.
     */
    protected AlertDialog.Builder createInfoAlertDialog(Context context, String titulo, String msg) {
        boolean isCancelable = true;
        return createInfoAlertDialog(context, titulo, msg, isCancelable);
    }

    protected AlertDialog.Builder createInfoAlertDialog(Context context, String titulo, String msg, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(titulo)
                .setMessage(msg)
                .setCancelable(isCancelable)
                .setPositiveButton(getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder;
    }

    protected Snackbar createInfoSnackbar(String msg) {
        View rootView = findViewById(R.id.root_layout_activity);
        return SnackbarCreator.createInfoSnackbar(this, rootView, msg);
    }

    protected Snackbar createErrorSnackbar(String msg) {
        View rootView = findViewById(R.id.root_layout_activity);
        return SnackbarCreator.createErrorSnackbar(this, rootView, msg);
    }

    public void checkLocationActive(){
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The dialog appears only when both GPS and network providers are off. Either one being on
        // is enough to skip it.
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error_location_title))
                   .setMessage(getString(R.string.error_location_disabled))
                   .setPositiveButton(getString(R.string.error_location_disabled_positive_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(getString(R.string.error_location_disabled_negative_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Back and outside touches are disabled, so the user must choose one of the two
            // buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }
    }

    protected void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened. It needs a view attached to a window
        // for the token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
