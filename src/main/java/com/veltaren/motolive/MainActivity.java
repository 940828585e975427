/*
 * Starts the map at once when LoginHmac reports a signed-in user; otherwise shows the login form
 * with three ways in: e-mail and password through LoginHmac.login, the UsuarioActivity sign-up
 * form, and Facebook login. Each sign-in path ends in onSignedIn, and openMapa finishes this
 * activity. Facebook results pass through mCallbackManager in onActivityResult to onSuccess, whose
 * token goes to LoginHmac.getFacebookProfile. A known account comes back in
 * callbackLoginFacebookProfile; a new one comes back in callbackFacebookProfile, which opens the
 * sign-up form prefilled.
 */
package com.veltaren.motolive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.activities.UsuarioActivity;
import com.veltaren.loginhmac.listeners.FacebookProfileListener;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.FacebookProfile;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.motolive.activities.MapaActivity;
import com.veltaren.notificacao.gcm.RegistrationIntentService;
import com.veltaren.utils.SnackbarCreator;

import java.util.Arrays;

/**
 * Tela inicial: sem usuário logado mostra o login (e-mail, cadastro e Facebook); com usuário
 * logado abre o mapa, repassando os extras da notificação que abriu o app.
 */
public class MainActivity extends AppCompatActivity implements LoginHmacListener, FacebookProfileListener,
        FacebookCallback<LoginResult> {

    /**
     * Request code for both the plain and the Facebook sign-up form; onActivityResult treats them
     * alike and looks only at the "login" extra.
     */
    private static final int SIGNUP_REQUEST = 1;

    private EditText mEmailView;
    private EditText mPasswordView;
    private ProgressBar mProgressView;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so a signed-in user never gets the login views or
        // mCallbackManager; openMapa finishes the activity at once.
        if (LoginHmac.isAuthenticated(this)) {
            openMapa();
            return;
        }

        setContentView(R.layout.activity_main);
        mEmailView = (EditText) findViewById(R.id.login_email);
        mPasswordView = (EditText) findViewById(R.id.login_password);
        mProgressView = (ProgressBar) findViewById(R.id.login_progress);

        mCallbackManager = CallbackManager.Factory.create();
        // The LoginManager singleton reaches this activity's onSuccess, onCancel and onError only
        // when onActivityResult hands the result to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        Button login = (Button) findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        Button signup = (Button) findViewById(R.id.signup_button);
        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, UsuarioActivity.class), SIGNUP_REQUEST);
            }
        });

        Button facebook = (Button) findViewById(R.id.facebook_login_button);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this,
                        Arrays.asList("public_profile", "email"));
            }
        });
    }

    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // Only the e-mail is trimmed; spaces in the password are kept as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        // The e-mail is checked first, so with both fields empty only the e-mail shows the
        // required error and takes focus.
        if (email.isEmpty()) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
        } else if (password.isEmpty()) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        } else {
            mProgressView.setVisibility(View.VISIBLE);
            // This activity is also the listener, so the answer arrives in callbackLoginHmac or
            // callbackErrorLoginHmac, which end the progress by finishing or by hiding it.
            LoginHmac.login(this, email, password, this);
        }
    }

    /**
     * Registers the device for pushes and opens the map.
     */
    private void onSignedIn() {
        startService(new Intent(this, RegistrationIntentService.class));
        openMapa();
    }

    private void openMapa() {
        Intent intent = new Intent(this, MapaActivity.class);
        // Extras of the intent that started this screen, such as a notification's, go on to the
        // map; when there are none there is nothing to copy.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing removes the login screen, so back from the map does not return to it.
        finish();
    }

    private void showError(String msg) {
        mProgressView.setVisibility(View.GONE);
        SnackbarCreator.createErrorSnackbar(this, findViewById(R.id.root_layout_activity), msg).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // True means the Facebook SDK consumed a result of its own login activity, which must not
        // be read as a sign-up result.
        if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // A sign-up counts only with RESULT_OK and a true "login" extra; a form closed with back
        // gives RESULT_CANCELED and leaves the login screen showing.
        if (requestCode == SIGNUP_REQUEST && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra("login", false)) {
            onSignedIn();
        }
    }

    @Override
    public void callbackLoginHmac(UserProfile user) {
        onSignedIn();
    }

    @Override
    public void callbackErrorLoginHmac(int code, String error) {
        Log.e("LOGIN HMAC - ERROR", "cod: " + code + "; msg: " + error);
        // A 401 means the server refused the credentials, e.g. for a wrong password, so the error
        // goes on the password field; any other code, such as 500, gets the generic server
        // snackbar.
        if (code == 401) {
            mProgressView.setVisibility(View.GONE);
            mPasswordView.setError(getString(R.string.login_error_incorrect));
            mPasswordView.requestFocus();
        } else {
            showError(getString(R.string.login_error_server));
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        mProgressView.setVisibility(View.VISIBLE);
        // The raw token string of the Facebook session is what LoginHmac receives; the answer
        // comes back through this activity's FacebookProfileListener methods.
        LoginHmac.getFacebookProfile(this, loginResult.getAccessToken().getToken(), this);
    }

    @Override
    public void onCancel() {
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onError(FacebookException error) {
        showError(error.getMessage());
    }

    @Override
    public void callbackLoginFacebookProfile(UserProfile profile) {
        onSignedIn();
    }

    /**
     * A Facebook account not yet signed up: the sign-up form opens with its data, in social mode.
     */
    @Override
    public void callbackFacebookProfile(FacebookProfile profile) {
        mProgressView.setVisibility(View.GONE);
        Intent intent = new Intent(this, UsuarioActivity.class);
        intent.putExtra("email", profile.getEmail());
        intent.putExtra("first_name", profile.getFirstName());
        intent.putExtra("last_name", profile.getLastName());
        intent.putExtra("imagem", profile.getImagem());
        intent.putExtra("social_uid", profile.getSocialUid());
        intent.putExtra("social_provider", profile.getSocialProvider());
        // Uses SIGNUP_REQUEST, so finishing the prefilled form signs in through onActivityResult
        // like a plain sign-up.
        startActivityForResult(intent, SIGNUP_REQUEST);
    }

    @Override
    public void callbackErrorFacebookProfile(int code, String error) {
        Log.e("FACEBOOK PROFILE - ERROR", "cod: " + code + "; msg: " + error);
        showError(getString(R.string.login_error_server));
    }
}
