/*
 * Drives the account screens under Robolectric the way a person would, typing and tapping through
 * AppTestBase helpers. It checks both the screens and the backend's stored users through
 * BackendServer.db and serverUser. The flows are e-mail login, wrong password, form sign-up and
 * its refusals, Facebook sign-up then Facebook sign-in, profile edit, and password change from two
 * screens. Results that span activities are passed on by hand: each next activity is started from
 * the intent the previous one recorded, and results are fed back with receiveResult.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.activities.UsuarioActivity;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.CorridaListActivity;
import com.veltaren.motolive.activities.MapaActivity;
import com.veltaren.motolive.activities.PerfilUsuarioActivity;
import com.veltaren.notificacao.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** The account screens against the backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create through resume; with no user signed in, MainActivity stays on its login
     * form.
     */
    private MainActivity loginScreen() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    @Test
    public void emailLoginSavesProfileRegistersDeviceAndOpensMap() throws Exception {
        final MainActivity main = loginScreen();
        type(main, R.id.login_email, "ana@motolive.example");
        type(main, R.id.login_password, "ana123");
        tap(main, R.id.login_button);
        // Only openMapa finishes MainActivity, so finishing marks the end of a successful sign-in.
        waitUntil(main::isFinishing);

        // Ids and city of the seeded account, read back from UserProfileManager.
        assertEquals(2L, UserProfileManager.getUserID(context));
        assertEquals(1L, UserProfileManager.getContaID(context));
        assertEquals("Salvador", UserProfileManager.getCidade(context));
        // onSignedIn starts the push registration service before opening the map.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        // The map is built from the intent MainActivity recorded, so its drawer header shows the
        // signed-in name and e-mail.
        MapaActivity mapa = start(shadowOf(main).getNextStartedActivity());
        View header = ((NavigationView) mapa.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana Souza", ((TextView) header.findViewById(R.id.nav_header_username)).getText().toString());
        assertEquals("ana@motolive.example", ((TextView) header.findViewById(R.id.nav_header_email)).getText().toString());
    }

    @Test
    public void wrongPasswordKeepsLoginFormWithError() throws Exception {
        final MainActivity main = loginScreen();
        final EditText password = (EditText) main.findViewById(R.id.login_password);
        type(main, R.id.login_email, "ana@motolive.example");
        type(main, R.id.login_password, "errada");
        tap(main, R.id.login_button);
        // A 401 puts the error on the password field, so the test waits for that error rather than
        // for finishing.
        waitUntil(() -> password.getError() != null);

        assertEquals(main.getString(R.string.login_error_incorrect), password.getError().toString());
        assertFalse(main.isFinishing());
        // Nothing is stored: the login screen stays and no user is authenticated.
        assertFalse(LoginHmac.isAuthenticated(context));
    }

    /**
     * E-mail and its confirmation are separate arguments so a test can make them differ.
     */
    private static void fillSignup(Activity form, String email, String emailConfirm) {
        type(form, R.id.userFullName, "Diego Ramos");
        type(form, R.id.userEmail, email);
        type(form, R.id.userEmailConfirm, emailConfirm);
        type(form, R.id.userPassword, "diego1");
        type(form, R.id.userPasswordConfirm, "diego1");
        fillPlace(form);
    }

    /**
     * Used alone by the Facebook flow, whose form comes with name and e-mail filled and no
     * password field.
     */
    private static void fillPlace(Activity form) {
        type(form, R.id.userPhone, "71999990003");
        type(form, R.id.userCidade, "Salvador");
        type(form, R.id.userEstado, "BA");
    }

    /** Save, tick the terms, accept: as a person signs up. */
    private static void saveAndAccept(Activity form) {
        tap(form, R.id.userSaveButton);
        assertEquals(View.VISIBLE, form.findViewById(R.id.form_terms_of_uso).getVisibility());
        Button accept = (Button) form.findViewById(R.id.userSaveButton2);
        // The accept button stays disabled until the terms checkbox is ticked.
        assertFalse(accept.isEnabled());
        tap(form, R.id.checkbox_aceito);
        assertTrue(accept.isEnabled());
        assertEquals("Aceitar e continuar", accept.getText().toString());
        tap(form, R.id.userSaveButton2);
    }

    /** Hands the finished sign-up back to MainActivity and returns the screen it opens. */
    private static Intent finishSignup(MainActivity main, Intent signupIntent, final UsuarioActivity form) throws Exception {
        waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("login", false));
        // receiveResult matches the intent to its request code, so MainActivity.onActivityResult
        // sees SIGNUP_REQUEST, RESULT_OK and login=true and signs in.
        shadowOf(main).receiveResult(signupIntent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void signupMakesAccountAndOpensMapSignedIn() throws Exception {
        MainActivity main = loginScreen();
        tap(main, R.id.signup_button);
        // The sign-up form was started for result; its recorded intent is kept so the result can
        // be returned later.
        Intent signupIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        UsuarioActivity form = start(signupIntent);
        fillSignup(form, "diego@motolive.example", "diego@motolive.example");
        saveAndAccept(form);

        Intent next = finishSignup(main, signupIntent, form);
        assertEquals(MapaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("diego@motolive.example", UserProfileManager.getEmail(context));
        // Checked twice: the e-mail saved on the phone and the one the server keeps for that user
        // id.
        assertEquals("diego@motolive.example", serverUser(UserProfileManager.getUserID(context)).get("email").getAsString());
    }

    @Test
    public void signupMistakesAreShownAndBadFormsSendNothing() throws Exception {
        // The form is built on its own, with no MainActivity, since only its checks and the server
        // are asserted.
        UsuarioActivity form = Robolectric.buildActivity(UsuarioActivity.class).setup().get();
        // User count before any tap; comparing it later proves no account was created.
        int users = BackendServer.db().getAsJsonArray("users").size();
        fillSignup(form, "diego@motolive.example", "outro@motolive.example");
        tap(form, R.id.userSaveButton);
        assertEquals(form.getString(R.string.error_diferent_email),
                ((EditText) form.findViewById(R.id.userEmail)).getError().toString());
        // The terms panel stays hidden, so the mismatch stops the flow before anything can be
        // sent.
        assertEquals(View.GONE, form.findViewById(R.id.form_terms_of_uso).getVisibility());
        assertEquals(users, BackendServer.db().getAsJsonArray("users").size());

        // Second try with the seeded e-mail: the form passes, and the server's refusal shows as an
        // alert dialog.
        fillSignup(form, "ana@motolive.example", "ana@motolive.example");
        saveAndAccept(form);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Este e-mail já está cadastrado.", shadowOf(dialog).getMessage().toString());
        assertFalse(form.isFinishing());
        assertEquals(users, BackendServer.db().getAsJsonArray("users").size());
    }

    /** Taps the Facebook button and answers as the Facebook app would, with the account's token. */
    private static void facebookLogin(MainActivity main, String token) {
        tap(main, R.id.facebook_login_button);
        // logInWithReadPermissions starts Facebook's login activity for result; the shadow records
        // it, and the action confirms it is the login request.
        ShadowActivity.IntentForResult facebook = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, facebook.intent.getAction());
        // The reply goes through MainActivity.onActivityResult, where mCallbackManager takes it
        // before the sign-up check.
        shadowOf(main).receiveResult(facebook.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token));
    }

    @Test
    public void facebookNewAccountSignsUpSociallyThenSignsInStraightAway() throws Exception {
        final MainActivity main = loginScreen();
        facebookLogin(main, "fb-token-carla");
        final ShadowActivity.IntentForResult[] signup = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the entry, so the assignment inside the lambda
        // keeps it once it appears.
        waitUntil(() -> (signup[0] = shadowOf(main).getNextStartedActivityForResult()) != null);

        UsuarioActivity form = start(signup[0].intent);
        EditText email = (EditText) form.findViewById(R.id.userEmail);
        assertEquals("carla@facebook.example", email.getText().toString());
        // Social mode: the e-mail comes from Facebook and cannot be edited, and no password is
        // asked.
        assertFalse(email.isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.userPassword).getVisibility());
        assertEquals("Carla Mendes", ((EditText) form.findViewById(R.id.userFullName)).getText().toString());
        fillPlace(form);
        saveAndAccept(form);
        Intent next = finishSignup(main, signup[0].intent, form);
        assertEquals(MapaActivity.class.getName(), next.getComponent().getClassName());
        JsonObject user = serverUser(UserProfileManager.getUserID(context));
        // The server account holds the Facebook uid and provider that came with the prefilled
        // form.
        assertEquals("100200300", user.get("social_uid").getAsString());
        assertEquals("facebook", user.get("social_provider").getAsString());

        // Logging out makes the next MainActivity show its form instead of opening the map from
        // onCreate.
        LoginHmac.logout(context);
        final MainActivity again = loginScreen();
        facebookLogin(again, "fb-token-carla");
        // This time there is no form: finishing shows the known Facebook account signed in
        // directly.
        waitUntil(again::isFinishing);
        assertEquals(MapaActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals("carla@facebook.example", UserProfileManager.getEmail(context));
    }

    @Test
    public void facebookTokenTheServerRefusesShowsErrorOnLoginForm() throws Exception {
        final MainActivity main = loginScreen();
        facebookLogin(main, "fb-token-desconhecido");
        // callbackErrorFacebookProfile shows only the generic server message, not the server's own
        // text.
        waitUntil(() -> snackbarText(main) != null);

        assertEquals(main.getString(R.string.login_error_server), snackbarText(main));
        assertFalse(main.isFinishing());
        assertFalse(LoginHmac.isAuthenticated(context));
    }

    @Test
    public void editProfileSavesOnServerAndPrefsAndRefreshesHeader() throws Exception {
        signInSeededUser();
        // The map is built directly, since a user is already signed in.
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        pickMenuItem(mapa, R.id.editar_perfil);
        // The edit screen is started for result, so its outcome can be handed back to the map.
        ShadowActivity.IntentForResult edit = shadowOf(mapa).getNextStartedActivityForResult();
        final PerfilUsuarioActivity perfil = start(edit.intent);
        assertEquals("Ana Souza", ((EditText) perfil.findViewById(R.id.profileFullName)).getText().toString());
        type(perfil, R.id.userCidade, "Camaçari");
        type(perfil, R.id.profileFullName, "Ana Maria Souza");
        tap(perfil, R.id.profileSaveButton);
        waitUntil(perfil::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(perfil).getResultCode());
        // Id 2 is the seeded account signed in above; the new city is on the server and in the
        // prefs.
        assertEquals("Camaçari", serverUser(2).get("cidade").getAsString());
        assertEquals("Camaçari", UserProfileManager.getCidade(context));
        // The header is checked only after this result reaches the map.
        shadowOf(mapa).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(perfil).getResultIntent());
        View header = ((NavigationView) mapa.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ana Maria Souza", ((TextView) header.findViewById(R.id.nav_header_username)).getText().toString());
    }

    @Test
    public void editProfileWithEmptyPhoneSendsNothing() throws Exception {
        signInSeededUser();
        PerfilUsuarioActivity perfil = Robolectric.buildActivity(PerfilUsuarioActivity.class).setup().get();
        type(perfil, R.id.profilePhone, "");
        type(perfil, R.id.userCidade, "Camaçari");
        tap(perfil, R.id.profileSaveButton);
        // With nothing sent there is no callback to wait for, so the test sleeps briefly and
        // drains the main looper to let any stray request finish first.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(perfil.getString(R.string.error_field_required),
                ((EditText) perfil.findViewById(R.id.profilePhone)).getError().toString());
        assertFalse(perfil.isFinishing());
        // The server still has the old city, so the empty phone stopped the whole save.
        assertEquals("Salvador", serverUser(2).get("cidade").getAsString());
    }

    /** Opens the change-password dialog from the drawer and saves the three fields. */
    private static AlertDialog changePassword(Activity screen, String old, String fresh, String confirm) {
        pickMenuItem(screen, R.id.trocar_senha);
        // The dialog opened by the menu item is the latest one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.changePasswordOld)).setText(old);
        ((EditText) dialog.findViewById(R.id.changePasswordNew)).setText(fresh);
        ((EditText) dialog.findViewById(R.id.changePasswordConfirm)).setText(confirm);
        // The save button is found in the dialog's own view and clicked directly.
        dialog.findViewById(R.id.userSavePasswordButton).performClick();
        return dialog;
    }

    @Test
    public void changePasswordFromMap() throws Exception {
        signInSeededUser();
        final MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        changePassword(mapa, "ana123", "nova123", "nova123");
        // Polled because the snackbar appears only after the server answers.
        waitUntil(() -> "Senha alterada com sucesso".equals(snackbarText(mapa)));
        assertEquals("nova123", serverUser(2).get("senha").getAsString());
    }

    /**
     * Same dialog from the ride list, so both screens that offer it are covered.
     */
    @Test
    public void changePasswordFromRideList() throws Exception {
        signInSeededUser();
        final CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        changePassword(list, "ana123", "nova123", "nova123");
        waitUntil(() -> "Senha alterada com sucesso".equals(snackbarText(list)));
        assertEquals("nova123", serverUser(2).get("senha").getAsString());
    }

    @Test
    public void changePasswordWithDifferentConfirmationSendsNothing() throws Exception {
        signInSeededUser();
        CorridaListActivity list = Robolectric.buildActivity(CorridaListActivity.class).setup().get();
        AlertDialog dialog = changePassword(list, "ana123", "nova123", "outra123");

        assertEquals("Novas senhas não coincidem",
                ((EditText) dialog.findViewById(R.id.changePasswordNew)).getError().toString());
        // The dialog stays open with the error on the new-password field, and the server keeps the
        // old password.
        assertTrue(dialog.isShowing());
        assertEquals("ana123", serverUser(2).get("senha").getAsString());
    }
}
