/*
 * Signup screen that collects email, password, name, phone, city, state and an optional profile
 * photo, validates them, shows a terms-of-use panel, and on acceptance builds a signup form and
 * passes it to LoginHmac.signup with the activity as listener. Intent extras from a social login
 * prefill name, email and image, hide the password fields, and a non-empty mSocialUid switches
 * both validation and the kind of form sent. The photo comes from the camera or the gallery
 * through onActivityResult, and gallery access first goes through the storage permission check.
 * Rotation lives on the image view and is baked into the bitmap only at submit time. Results come
 * back through callbackLoginHmac or callbackErrorLoginHmac, which hide the spinner and either
 * finish with RESULT_OK or show a dialog.
 */
package com.veltaren.loginhmac.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.R;
import com.veltaren.loginhmac.config.LoginHmacConfig;
import com.veltaren.loginhmac.forms.AbstractForm;
import com.veltaren.loginhmac.forms.FormSignupSocialProfile;
import com.veltaren.loginhmac.forms.FormSignupUserProfile;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.utils.BitmapUtil;
import com.veltaren.utils.SnackbarCreator;

/**
 * Implements LoginHmacListener so that the asynchronous signup started in attemptSignup reports
 * its result back to this activity.
 */
public class UsuarioActivity extends AppCompatActivity implements
        LoginHmacListener {

    /*Aditional permission constants*/
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 44;

    /**
     * Request codes that let onActivityResult tell a camera capture apart from a gallery pick.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int ALBUM_REQUEST = 2;
    /**
     * Bounds passed to BitmapUtil.resize for both camera and gallery images before they are shown
     * and later uploaded.
     */
    private static final int UPLOAD_IMAGE_MAX_WIDTH = 300;
    private static final int UPLOAD_IMAGE_MAX_HEIGHT = 300;

    /**
     * Holds this activity so that inner dialog listeners, where this is the listener, can pass the
     * activity to ActivityCompat and SnackbarCreator.
     */
    private Activity mSelfActivity;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    /**
     * Confirmation fields are only compared with mEmailView and mPasswordView in isValidForm;
     * their values are never sent.
     */
    private AutoCompleteTextView mEmailConfirmView;
    private EditText mPasswordConfirmView;
    private EditText mFullnameView;
    private EditText mTelefoneView;
    private EditText mCidadeView;
    private EditText mEstadoView;

    /**
     * Spinner toggled by showProgress: shown when attemptSignup starts, hidden by either callback.
     */
    private View mProgressView;
    private ScrollView mFormView;
    private ImageButton mRotateRightButton;

    /**
     * Terms panel that replaces the form after a successful validation; onBackPressed checks its
     * visibility to decide between going back to the form and closing.
     */
    protected View mTermosDeUsoView;

    /**
     * save only validates and opens the terms panel; save2 is the one that submits, and the
     * checkbox enables it.
     */
    Button save;
    Button save2;

    SimpleDraweeView imagePerfil;
    /**
     * Rebuilt in attemptSignup from the displayed image, with the view rotation applied.
     */
    Bitmap imagePerfilBitmap = null;
    /**
     * Set when a camera or gallery photo was loaded or a social image URL arrived; attemptSignup
     * extracts a bitmap only when this is true.
     */
    private boolean isImageChanged = false;
    /**
     * Acceptance checkbox for the terms; its state drives the label and enabled state of save2.
     */
    protected CheckBox ctv;

    Button changePassword;

    /**
     * Social login data from the intent extras, defaulting to empty strings. An empty mSocialUid
     * means a plain email and password signup.
     */
    private String mSocialUid = "";
    private String mSocialProvider = "";
    private String mSocialImageUrl = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mSelfActivity = this;

        // Fresco must be initialized before setContentView because the layout inflates a
        // SimpleDraweeView.
        Fresco.initialize( this );
        setContentView( R.layout.activity_usuario );
        mTermosDeUsoView = findViewById( R.id.form_terms_of_uso );

        // Set up the user form.
        mFormView = (ScrollView) findViewById( R.id.user_form );
        mEmailConfirmView = (AutoCompleteTextView) findViewById( R.id.userEmailConfirm );
        mPasswordConfirmView = (EditText) findViewById( R.id.userPasswordConfirm );
        mCidadeView = (EditText) findViewById( R.id.userCidade );
        mEstadoView = (EditText) findViewById( R.id.userEstado );
        mTelefoneView = (EditText) findViewById( R.id.userPhone );
        // Reformats the phone number as it is typed; validation later only checks that the field
        // is not empty.
        mTelefoneView.addTextChangedListener( new PhoneNumberFormattingTextWatcher() );

        save = (Button) findViewById( R.id.userSaveButton );
        save.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Validation sets error messages on the failing fields and focuses one; nothing is
                // submitted from this button.
                boolean valid = isValidForm();

                if ( valid ) {
                    WebView mWebView = (WebView) findViewById( R.id.web_terms_of_use );
                    // Loads the terms page into the WebView on each valid tap, then swaps the form
                    // for the terms panel.
                    mWebView.loadUrl( "http://site.example/static/hotsite/termosCliente.html" );
                    mTermosDeUsoView.setVisibility( View.VISIBLE );
                    mFormView.setVisibility( View.GONE );
                }
            }
        } );

        save2 = (Button) findViewById( R.id.userSaveButton2 );
        save2.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View view ) {
                // attemptSignup does not call isValidForm itself; it reads the fields as they are.
                attemptSignup();
            }
        } );

        ctv = (CheckBox) findViewById( R.id.checkbox_aceito );
        ctv.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // The label and enabled state follow the checkbox, so unchecking it disables
                // submission and shows the refusal text.
                boolean aceito = ctv.isChecked();
                ctv.setChecked( aceito );
                String s = (aceito) ? "Aceitar e continuar" : "Não aceito";
                save2.setText( s );
                save2.setEnabled( aceito );
            }
        } );


        mEmailView = (AutoCompleteTextView) findViewById( R.id.userEmail );
        mPasswordView = (EditText) findViewById( R.id.userPassword );

        mFullnameView = (EditText) findViewById( R.id.userFullName );

        mProgressView = findViewById( R.id.signup_progress );

        imagePerfil = (SimpleDraweeView) findViewById( R.id.imagePerfil );
        // Tapping the photo opens a chooser. Camera starts the capture right away, while Galeria
        // goes through the storage permission check first.
        imagePerfil.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                AlertDialog.Builder builder = new AlertDialog.Builder( UsuarioActivity.this );
                builder.setTitle( "Imagem da:" );
                builder.setNeutralButton( "Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                        // ACTION_IMAGE_CAPTURE without an output URI returns a thumbnail bitmap
                        // under the "data" extra, which onActivityResult reads.
                        startActivityForResult( cameraIntent, CAMERA_REQUEST );
                        dialog.dismiss();
                    }
                } );
                builder.setNegativeButton( "Galeria", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Ends in callGalleryActivity either at once when the permission is
                        // already granted, or later from onRequestPermissionsResult.
                        checkOrRequestReadExternalStoragePermission();
                        dialog.dismiss();
                    }
                } );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } );

        mRotateRightButton = (ImageButton) findViewById( R.id.rotate_right_button );
        mRotateRightButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Each tap adds 90 degrees to the view rotation; the pixels are only rotated at
                // submit.
                rotateImageToRight();
            }
        } );

        // Extras are null for a plain signup, which leaves the form empty and in email and
        // password mode.
        fillWithInitialData( getIntent().getExtras() );
    }

    private void callGalleryActivity() {
        // ACTION_PICK with an image MIME type returns the chosen image as a content URI in
        // data.getData(), handled under ALBUM_REQUEST.
        Intent albumIntent = new Intent( Intent.ACTION_PICK );
        albumIntent.setType( "image/*" );
        startActivityForResult( albumIntent, ALBUM_REQUEST );
    }

    /**
     * Fills the form from social login extras. Missing keys default to "", so the later isEmpty
     * checks treat them as absent.
     */
    private void fillWithInitialData( Bundle bundle ) {
        Log.d( ">> FILL DATA", "entrou" );

        if ( bundle == null ) {
            Log.d( ">> FILL DATA", "bundle null!!" );
        } else {
            String email = bundle.getString( "email", "" );
            String first_name = bundle.getString( "first_name", "" );
            String last_name = bundle.getString( "last_name", "" );
            mSocialImageUrl = bundle.getString( "imagem", "" );
            mSocialUid = bundle.getString( "social_uid", "" );
            mSocialProvider = bundle.getString( "social_provider", "" );

            Log.d( ">> FILL DATA: email", email );
            Log.d( ">> FILL DATA: uid", mSocialUid );
            Log.d( ">> FILL DATA: 1st", first_name );
            Log.d( ">> FILL DATA: last", last_name );
            Log.d( ">> FILL DATA: img", mSocialImageUrl );

            // Joins the two name parts with a space; for example "Ana" and "" give "Ana ", which
            // attemptSignup later trims before splitting.
            String full_name = first_name + " " + last_name;
            mFullnameView.setText( full_name );

            // A provided email is locked in place. The hidden confirmation field gets the same
            // text, so the equality check in isValidForm passes.
            if ( !email.isEmpty() ) {
                mEmailView.setText( email );
                mEmailView.setEnabled( false );
                mEmailView.setFocusable( false );

                mEmailConfirmView.setText( email );
                mEmailConfirmView.setVisibility( View.GONE );
            }

            // A social image URL marks the image as changed and is loaded into the drawee view by
            // URI.
            if ( !mSocialImageUrl.isEmpty() ) {
                isImageChanged = true;
                imagePerfil.setImageURI( Uri.parse( mSocialImageUrl ) );
            }

            // Password fields are hidden whenever extras are present; isValidForm skips the
            // password checks only when mSocialUid is non-empty.
            mPasswordView.setVisibility( View.GONE );
            mPasswordConfirmView.setVisibility( View.GONE );

            Log.d( ">> FILL DATA", "apos set texts" );
        }
    }

    protected void rotateImageToRight() {
        if ( imagePerfil != null ) {
            // Keeps the angle within 0..359. For example 270 + 90 = 360 becomes 0, and a gallery
            // rotation of 90 becomes 180.
            imagePerfil.setRotation( (imagePerfil.getRotation() + 90) % 360 );
        }
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Camera branch. The thumbnail is resized and shown. Out of memory shows a snackbar, while
        // any other exception is only logged.
        if ( requestCode == CAMERA_REQUEST && resultCode == RESULT_OK ) {
            try {
                Bitmap photo = (Bitmap) data.getExtras().get( "data" );
                Bitmap resizedPhoto = BitmapUtil.resize( photo, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT );
                imagePerfil.setImageBitmap( resizedPhoto );
                isImageChanged = true;
                // The rotate button appears only after a local photo has been loaded.
                mRotateRightButton.setVisibility( View.VISIBLE );
            } catch ( OutOfMemoryError e ) {
                SnackbarCreator.createErrorSnackbar( this, imagePerfil, getString( R.string.error_out_of_memory ) ).show();
                e.printStackTrace();
            } catch ( Exception e ) {
                e.printStackTrace();
            }

        } else if ( requestCode == ALBUM_REQUEST && resultCode == RESULT_OK ) {
            // Gallery branch. It resolves the content URI to a file path through the MediaStore
            // DATA column, decodes and resizes that file, then applies the stored orientation as
            // the view rotation.
            Uri photoUri = data.getData();
            if ( photoUri != null ) {
                try {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query( photoUri, filePathColumn, null, null, null );
                    String filePath;
                    try {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex( filePathColumn[0] );
                        filePath = cursor.getString( columnIndex );
                    } finally {
                        // The finally block closes the cursor even when the move or the read
                        // throws.
                        cursor.close();
                    }

                    Bitmap photo = BitmapFactory.decodeFile( filePath );
                    Bitmap resizedPhoto = BitmapUtil.resize( photo, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT );
                    imagePerfil.setImageBitmap( resizedPhoto );
                    // Orientation is applied as view rotation rather than to the bitmap, so the
                    // rotate button and the matrix in attemptSignup both build on the same angle.
                    int degrees = BitmapUtil.getOrientation( this, photoUri );
                    imagePerfil.setRotation( degrees );
                    isImageChanged = true;
                    mRotateRightButton.setVisibility( View.VISIBLE );
                } catch ( OutOfMemoryError e ) {
                    SnackbarCreator.createErrorSnackbar( this, imagePerfil, getString( R.string.error_out_of_memory ) ).show();
                    e.printStackTrace();
                } catch ( Exception e ) {
                    e.printStackTrace();
                    SnackbarCreator.createErrorSnackbar( this, imagePerfil, getString( R.string.error_load_image ) ).show();
                }
            }
        }
    }


    /**
     * Reads the fields, shows the spinner, splits the name, prepares the rotated photo, and sends
     * either a user or a social signup form. The outcome arrives through the listener callbacks.
     */
    private void attemptSignup() {

        // Reset errors.
        mEmailView.setError( null );
        mPasswordView.setError( null );
        mFullnameView.setError( null );
        mTelefoneView.setError( null );
        mCidadeView.setError( null );
        mEstadoView.setError( null );

        // Store values at the time of the signup attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String fullname = mFullnameView.getText().toString();
        String telefone = mTelefoneView.getText().toString();
        String cidade = mCidadeView.getText().toString();
        String estado = mEstadoView.getText().toString();

        String[] name_split;
        // Stays empty when the name has a single word.
        String last_name = "";

        // Show a progress spinner, and kick off the signup request.
        showProgress( true );

        /* SEPARA NOME EM 1st E lastname (leading spaces and a run of spaces don't count) */
        name_split = fullname.trim().split( "\\s+", 2 );
        // For example "  Maria  da Silva " trims to "Maria  da Silva" and splits with limit 2 into
        // "Maria" and "da Silva". An empty name yields one empty element, so name_split[0] is "".
        if ( name_split.length > 1 ) {
            last_name = name_split[1];
        }

        Bitmap user_image = null;

        if ( isImageChanged ) {
            try {
                // getDrawingCache returns null when the cache is not built, so the drawable's
                // bitmap is used instead. A drawable that is not a BitmapDrawable throws on the
                // cast, and the catch leaves user_image null.
                imagePerfilBitmap = imagePerfil.getDrawingCache();

                if ( imagePerfilBitmap == null ) {
                    imagePerfilBitmap = ((BitmapDrawable) imagePerfil.getDrawable()).getBitmap();
                }

                // Bakes the view rotation into the pixels. A 90 or 270 degree angle swaps the
                // bitmap's width and height.
                Matrix matrix = new Matrix();
                matrix.postRotate( imagePerfil.getRotation() );
                imagePerfilBitmap = Bitmap.createBitmap( imagePerfilBitmap, 0, 0, imagePerfilBitmap.getWidth(), imagePerfilBitmap.getHeight(), matrix, true );

                user_image = imagePerfilBitmap;
            } catch ( OutOfMemoryError e ) {
                SnackbarCreator.createErrorSnackbar( this, imagePerfil, getString( R.string.error_out_of_memory ) ).show();
                e.printStackTrace();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        AbstractForm f;

        // The social form carries the uid, provider and image URL, but no password or bitmap. The
        // user form carries the password and the rotated bitmap, which may be null.
        if ( mSocialUid.isEmpty() ) {
            f = new FormSignupUserProfile( email, password, telefone, name_split[0], last_name, cidade, estado, user_image );
        } else {
            f = new FormSignupSocialProfile( email, mSocialUid, mSocialProvider, telefone, name_split[0], last_name, cidade, estado, mSocialImageUrl );
        }

        // Returns at once; success or failure arrives later through callbackLoginHmac or
        // callbackErrorLoginHmac.
        LoginHmac.signup( this, f, this );
    }

    /**
     * Checks every field instead of stopping at the first error. Each failure sets its own error
     * and becomes focusView, so the last failing field receives focus.
     */
    private boolean isValidForm() {

        // Reset errors.
        mEmailView.setError( null );
        mPasswordView.setError( null );
        mFullnameView.setError( null );
        mTelefoneView.setError( null );
        mCidadeView.setError( null );
        mEstadoView.setError( null );

        // Store values at the time of the signup attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String emailConfirm = mEmailConfirmView.getText().toString();
        String passwordConfirm = mPasswordConfirmView.getText().toString();
        String fullname = mFullnameView.getText().toString();
        String telefone = mTelefoneView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password when not signing up through a social provider.
        if ( mSocialUid.isEmpty() ) {
            // The checks run in order: mismatch first, then the alphanumeric rule for a non-empty
            // password of at least the minimum length. Otherwise, for example with both fields
            // empty, the short password error is shown.
            if ( !password.equals( passwordConfirm ) ) {
                mPasswordView.setError( getString( R.string.error_diferent_password ) );
                focusView = mPasswordView;
                cancel = true;
            } else if ( !TextUtils.isEmpty( password ) && !isShortPassword( password ) ) {
                if ( !isPasswordValid( password ) ) {
                    mPasswordView.setError( getString( R.string.error_invalid_password ) );
                    focusView = mPasswordView;
                    cancel = true;
                }
            } else {
                mPasswordView.setError( getString( R.string.error_short_password ) );
                focusView = mPasswordView;
                cancel = true;
            }
        }


        // Email checks run in order: the confirmation must match, then the field must be
        // non-empty, then it must pass isEmailValid. Only the first failure is reported.
        if ( !email.equals( emailConfirm ) ) {
            mEmailView.setError( getString( R.string.error_diferent_email ) );
            focusView = mEmailView;
            cancel = true;
        } else if ( TextUtils.isEmpty( email ) ) {
            mEmailView.setError( getString( R.string.error_field_required ) );
            focusView = mEmailView;
            cancel = true;
        } else if ( !isEmailValid( email ) ) {
            mEmailView.setError( getString( R.string.error_invalid_email ) );
            focusView = mEmailView;
            cancel = true;
        }

        // Fails for an empty or whitespace-only name, because the pattern needs at least one
        // character after the trim.
        if ( !isBasicTextInputValid( fullname ) ) {
            mFullnameView.setError( getString( R.string.error_invalid_fullname ) );
            focusView = mFullnameView;
            cancel = true;
        }

        // Phone, city and state are only required to be non-empty; whitespace alone passes.
        String temp = mTelefoneView.getText().toString();
        if ( temp.isEmpty() ) {
            mTelefoneView.setError( getString( R.string.error_field_required ) );
            focusView = mTelefoneView;
            cancel = true;
        }

        temp = mCidadeView.getText().toString();
        if ( temp.isEmpty() ) {
            mCidadeView.setError( getString( R.string.error_field_required ) );
            focusView = mCidadeView;
            cancel = true;
        }

        temp = mEstadoView.getText().toString();
        if ( temp.isEmpty() ) {
            mEstadoView.setError( getString( R.string.error_field_required ) );
            focusView = mEstadoView;
            cancel = true;
        }

        // Each failure sets focusView together with cancel, so focusView is non-null whenever
        // cancel is true.
        if ( cancel ) {
            // There was an error; focus the last checked form field
            // with an error.
            focusView.requestFocus();
        }

        return !cancel;
    }

    private boolean isEmailValid( String email ) {
        //TODO: Adicionar regex de email
        return email.contains( "@" ) && email.contains( "." );
    }

    private boolean isShortPassword( String password ) {
        // A length equal to the configured minimum counts as long enough.
        return password.length() < LoginHmacConfig.LOGIN_MIN_PASSWORD_LENGHT;
    }

    private boolean isPasswordValid( String password ) {
        // Accepts ASCII letters and digits only; any symbol, space or accented letter fails.
        return !isShortPassword( password ) && password.matches( "[A-Za-z0-9]+" );
    }

    /**
     * Trimming first means a name made only of spaces becomes empty and fails.
     */
    private boolean isBasicTextInputValid( String input ) {
        // Letters (including accented Latin-1), digits and whitespace only
        return input.trim().matches( "[A-Za-z\\u00C0-\\u00ff0-9\\s]+" );
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress( final boolean show ) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            // The system's short animation duration is used for the fade.
            int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

            // Visibility is set before the fade so that fading in is visible.
            mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
            mProgressView.animate().setDuration( shortAnimTime ).alpha(
                    show ? 1 : 0 ).setListener( new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd( Animator animation ) {
                    // Applies the final visibility again when the fade ends, so that fading out
                    // ends in GONE.
                    mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
                }
            } );
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the progress view.
            mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * On success, returns RESULT_OK with a "login" extra set to true to the calling activity, then
     * closes this screen.
     */
    @Override
    public void callbackLoginHmac( UserProfile profile ) {
        Log.d( "LOGIN HMAC - profile", profile.getUsuario().getEmail() );
        showProgress( false );

        Intent it = new Intent();
        it.putExtra( "login", true );
        setResult( Activity.RESULT_OK, it );
        finish(); //Fecha activity
    }

    @Override
    public void callbackErrorLoginHmac( int error_code, String error_msg ) {
        Log.e( "LOGIN HMAC - ERROR", "cod: " + error_code + "; msg: " + error_msg );

        showProgress( false );

        // For code 400 the message passed in is shown as is; any other code gets a generic server
        // communication message.
        if ( error_code == 400 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( getString( R.string.app_name ) );
            builder.setMessage( error_msg );
            builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                }
            } );

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( getString( R.string.app_name ) );
            builder.setMessage( "Houve um erro na comunicação com o servidor. Tente novamente mais tarde!" );
            builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.dismiss();
                }
            } );

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {

        // Back from the terms panel returns to the form without leaving; otherwise the activity
        // closes.
        int visivel = mTermosDeUsoView.getVisibility();
        if ( visivel == View.VISIBLE ) {
            mTermosDeUsoView.setVisibility( View.GONE );
            mFormView.setVisibility( View.VISIBLE );
        } else {
            finish();
        }
    }

    /**
     * Three paths: already granted opens the gallery, a rationale case asks first through a
     * dialog, and otherwise the system prompt is requested directly, with its answer going to
     * onRequestPermissionsResult.
     */
    protected void checkOrRequestReadExternalStoragePermission() {
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) {
            //Already granted
            Log.d( "READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED" );
            callGalleryActivity();

        } else if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_EXTERNAL_STORAGE ) ) {
            //TODO: Futuramente colocar snackbar ao inivés do AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( getString( R.string.app_name ) );
            builder.setMessage( getString( R.string.permission_read_external_storage ) );
            builder.setPositiveButton( getString( R.string.dialog_positive_button_default_text ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // Uses mSelfActivity because inside this listener this refers to the
                    // DialogInterface listener, not the activity.
                    ActivityCompat.requestPermissions( mSelfActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE );
                }
            } );
            builder.setNegativeButton( getString( R.string.dialog_negative_button_default_text ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    // Declining the rationale shows an error snackbar only if the root layout is
                    // found.
                    View rootLayout = findViewById( R.id.root_layout_activity );
                    if ( rootLayout != null ) {
                        SnackbarCreator.createErrorSnackbar( mSelfActivity, rootLayout, getString( R.string.permission_read_external_storage_error ) ).show();
                    }
                }
            } );
            builder.show();
        } else {
            // Covers the first request and the case where no rationale is to be shown; the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            // A cancelled request delivers empty arrays, which falls into the denied branch with
            // its snackbar.
            case PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ( permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    Log.d( "READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED" );
                    callGalleryActivity();
                } else {
                    Log.e( "READ_EXTERNAL_STORAGE", "PERMISSION_DENIED" );
                    View rootLayout = findViewById( R.id.root_layout_activity );
                    if ( rootLayout != null ) {
                        SnackbarCreator.createErrorSnackbar( mSelfActivity, rootLayout, getString( R.string.permission_read_external_storage_error ) ).show();
                    }
                }

                break;
            }
        }
    }
}
