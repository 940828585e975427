/*
 * Edits the signed-in user's profile. onCreate binds the form, fills it from the stored profile,
 * and wires three actions: a picture chooser (camera or gallery), a rotate button and a save
 * button. Camera and gallery results come back through onActivityResult, which resizes the
 * picture, shows it and sets isImageChanged; the gallery only opens after the storage permission
 * check, either at once or later from onRequestPermissionsResult. Saving checks connectivity and
 * isValidForm, then builds a FormEditUserProfile. It adds the shown picture, with the view's
 * rotation baked in, only when a new one was picked, and passes the form to LoginHmac.editProfile
 * with this activity as the listener.
 */
package com.veltaren.motolive.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.config.LoginHmacConfig;
import com.veltaren.loginhmac.forms.FormEditUserProfile;
import com.veltaren.loginhmac.listeners.LoginHmacListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.urls.ConnectionUtils;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.utils.BitmapUtil;
import com.veltaren.utils.SnackbarCreator;

public class PerfilUsuarioActivity extends MyBaseActivity implements LoginHmacListener {
    /**
     * Request codes let onActivityResult tell a camera capture from a gallery pick; any other code
     * or a non-OK result is ignored there.
     */
    private static final int CAMERA_REQUEST = 1;
    private static final int ALBUM_REQUEST = 2;
    /**
     * Bounds handed to BitmapUtil.resize for both camera and gallery pictures before they are
     * shown and later uploaded.
     */
    private static final int UPLOAD_IMAGE_MAX_WIDTH = 300;
    private static final int UPLOAD_IMAGE_MAX_HEIGHT = 300;

    /**
     * Must match the case in onRequestPermissionsResult, or a granted permission would never open
     * the gallery.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE = 44;
    Button bt_submit;
    SimpleDraweeView imagePerfil;

    private AutoCompleteTextView mEmailView;

    private View mProgressView;

    /**
     * The dialog's click listener needs the activity for requestPermissions, and inside that
     * anonymous class "this" is the listener, so the activity is kept here.
     */
    private Activity mSelfActivity;

    private EditText mTelefoneView;

    private EditText mCidadeView;

    private EditText mEstadoView;

    private EditText mFullnameView;

    /**
     * Filled only at save time from the image view's current contents.
     */
    Bitmap imagePerfilBitmap = null;

    private ImageButton mRotateRightButton;

    /**
     * Set only after a camera or gallery picture is placed in the view; while false, saving sends
     * no picture, so a picture loaded from the server is never sent back.
     */
    private boolean isImageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelfActivity = this;
        //Imagem
        Fresco.initialize(this);
        setContentView(R.layout.activity_perfil_usuario);
        // Set up the user information form.
        mCidadeView = (EditText) findViewById(R.id.userCidade);
        mEstadoView = (EditText) findViewById(R.id.userEstado);
        mTelefoneView = (EditText) findViewById(R.id.profilePhone);
        // Reformats the number as it is typed, so the text later sent with the form includes the
        // formatting characters.
        mTelefoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        imagePerfil = (SimpleDraweeView) findViewById(R.id.imagePerfil);
        imagePerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PerfilUsuarioActivity.this);
                builder.setTitle("Imagem da:");
                builder.setNeutralButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                        dialog.dismiss();
                    }
                });
                // The gallery path goes through the permission check; the gallery opens right away
                // only if reading storage is already allowed, otherwise after the user grants it.
                builder.setNegativeButton("Galeria", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Garantir permissão
                        checkOrRequestReadExternalStoragePermission();
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        mEmailView = (AutoCompleteTextView) findViewById(R.id.profileEmail);
        mFullnameView = (EditText) findViewById(R.id.profileFullName);

        mProgressView = findViewById(R.id.signup_progress);
        bt_submit = (Button) findViewById(R.id.profileSaveButton);
        bt_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first, so nothing is validated or built while offline.
                if(!ConnectionUtils.isOnline(PerfilUsuarioActivity.this,PerfilUsuarioActivity.this )){
                    showErrorSnackbar("No momento você está sem internet");
                    return;
                }
                if (isValidForm()) {
                    String email = mEmailView.getText().toString();
                    String fullname = mFullnameView.getText().toString();
                    String telefone = mTelefoneView.getText().toString();
                    String cidade = mCidadeView.getText().toString();
                    String estado = mEstadoView.getText().toString();
                    String[] name_split;
                    // Trims, then splits at the first whitespace run into at most two parts. "Ana
                    // Maria Silva" gives "Ana" and "Maria Silva", and a single word gives no last
                    // name.
                    name_split = fullname.trim().split("\\s+", 2);  // Split into two strings using regex whitespace
                    // The first word is the first name; the last name is set only when a second
                    // part exists.
                    FormEditUserProfile form = new FormEditUserProfile(email, telefone, name_split[0], cidade, estado);
                    if(name_split.length > 1) {                         // If second string exists
                        form.setLastName(name_split[1]);   // Assign last name
                    }
                    // Imagem
                    if(isImageChanged){
                        try{
                            // A drawable that is not a BitmapDrawable throws ClassCastException
                            // here, which the generic catch below turns into a load-error snackbar
                            // and an aborted save.
                            imagePerfilBitmap = ((BitmapDrawable) imagePerfil.getDrawable()).getBitmap();
                            if(imagePerfilBitmap == null){
                                // Fall back to rendering the view into a bitmap
                                Bitmap pageBmp = Bitmap.createBitmap(imagePerfil.getWidth(), imagePerfil.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(pageBmp);
                                imagePerfil.draw(canvas);
                                imagePerfilBitmap = pageBmp;
                            }
                            // ROTACIONAR IMAGEM
                            Matrix matrix = new Matrix();
                            // Rotation so far lives only on the view, so it is baked into the
                            // pixels here. After one rotate tap the view holds 90, and a 300x200
                            // bitmap becomes 200x300.
                            matrix.postRotate(imagePerfil.getRotation());
                            imagePerfilBitmap = Bitmap.createBitmap(imagePerfilBitmap, 0, 0, imagePerfilBitmap.getWidth(), imagePerfilBitmap.getHeight(), matrix, true);
                            form.setImagem(imagePerfilBitmap);
                        }catch(OutOfMemoryError outOfMemoryError){
                            // Nothing is saved without the new picture; the user can try again.
                            SnackbarCreator.createErrorSnackbar(getApplicationContext(), imagePerfil, getString(R.string.error_out_of_memory)).show();
                            outOfMemoryError.printStackTrace();
                            return;
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            showErrorSnackbar(getString(R.string.error_load_image));
                            return;
                        }
                    }
                    // The result arrives in callbackLoginHmac or callbackErrorLoginHmac below.
                    LoginHmac.editProfile(PerfilUsuarioActivity.this, form, PerfilUsuarioActivity.this);
                }
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getTitle());

        // Fill Profile Data
        fillProfileInfo();

        // Image Rotation
        mRotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
        mRotateRightButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                rotateImageToRight();
            }
        });

    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field shows its own
     * error. Focus goes to the last failing field in the order email, phone, state, city, name.
     * With an empty email and an empty city, both are marked and the city field gets focus.
     */
    protected boolean isValidForm() {
        // Reset errors.
        mEmailView.setError(null);
        mFullnameView.setError(null);
        mTelefoneView.setError(null);
        mCidadeView.setError(null);
        mEstadoView.setError(null);

        // Store values at the time of the try attempt.
        String email = mEmailView.getText().toString();
        String fullname = mFullnameView.getText().toString();
        String telefone = mTelefoneView.getText().toString();
        String cidade = mCidadeView.getText().toString();
        String estado = mEstadoView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }
        // Check if telefone field is empty
        if (telefone.isEmpty() || telefone == null) {
            mTelefoneView.setError(getString(R.string.error_field_required));
            focusView = mTelefoneView;
            cancel = true;
        }
        // Check if estado field is empty
        if (TextUtils.isEmpty(estado) || estado == null) {
            mEstadoView.setError(getString(R.string.error_field_required));
            focusView = mEstadoView;
            cancel = true;
        }
        // Check if cidade field is empty
        if (TextUtils.isEmpty(cidade) || cidade == null) {
            mCidadeView.setError(getString(R.string.error_field_required));
            focusView = mCidadeView;
            cancel = true;
        }

        // Check for a valid name.
        if (!isBasicTextInputValid(fullname)) {
            mFullnameView.setError(getString(R.string.error_invalid_fullname));
            focusView = mFullnameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the last checked field with an error.
            focusView.requestFocus();
            return false;
        } else {
            // All fields are valid.
            return true;
        }
    }

    /**
     * Starts an Intent to view the photo album
     */
    private void callGalleryActivity(){
        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        albumIntent.setType("image/*");
        startActivityForResult(albumIntent, ALBUM_REQUEST);
    }

    /**
     * Only turns the view; the pixels change when saving.
     */
    protected void rotateImageToRight(){
        if(imagePerfil != null){
            // Wraps at 360, so 270 plus one tap gives 0, not 360.
            imagePerfil.setRotation((imagePerfil.getRotation() + 90)%360);
        }
    }

    /**
     * Does nothing when no profile is stored, leaving the fields as the layout defines them.
     */
    public void fillProfileInfo() {
        UserProfile profile = UserProfileManager.getUserProfile(this);
        if (profile != null) {
            mTelefoneView.setText(profile.getTelefone());
            mFullnameView.setText(profile.getUsuario().getSocialName());
            mEmailView.setText(profile.getUsuario().getEmail());
            mCidadeView.setText(profile.getCidade());
            mEstadoView.setText(profile.getEstado());
            if(profile.getImagem() != null){
                // The stored image value is a path appended to a fixed server base, then loaded by
                // the Fresco view.
                Uri imageUri = Uri.parse("http://app-server.example"+profile.getImagem());
                imagePerfil.setImageURI(imageUri);
            }

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no output file given, the camera returns a small bitmap in the "data" extra, which
        // is what gets resized and shown.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                // Camera Result
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                photo = BitmapUtil.resize(photo, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT);
                imagePerfil.setImageBitmap(photo);
                isImageChanged = true;
                mRotateRightButton.setVisibility(View.VISIBLE);
            }catch(OutOfMemoryError outOfMemoryError){
                SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                outOfMemoryError.printStackTrace();
            }
            catch (Exception e){
                // Other failures on the camera path are only logged; no message reaches the user,
                // unlike the gallery path below.
                e.printStackTrace();
            }
        }else if (requestCode == ALBUM_REQUEST && resultCode == Activity.RESULT_OK) {
                // Gallery Result
                Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        // Asks the content resolver for the picture's file path in the DATA
                        // column, then decodes that file directly.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                        String filePath;
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        Bitmap photo = BitmapFactory.decodeFile(filePath);
                        photo = BitmapUtil.resize(photo, UPLOAD_IMAGE_MAX_WIDTH, UPLOAD_IMAGE_MAX_HEIGHT);
                        imagePerfil.setImageBitmap(photo);
                        // The picture's stored orientation becomes the view's rotation, so later
                        // rotate taps add to it and saving bakes the total into the upload.
                        int orientation = BitmapUtil.getOrientation(this, photoUri);
                        imagePerfil.setRotation(orientation);
                        isImageChanged = true;
                        mRotateRightButton.setVisibility(View.VISIBLE);
                    }catch(OutOfMemoryError outOfMemoryError){
                        SnackbarCreator.createErrorSnackbar(this, imagePerfil, getString(R.string.error_out_of_memory)).show();
                        outOfMemoryError.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        showErrorSnackbar(getString(R.string.error_load_image));
                    }
                }
            }
    }

    @Override
    protected void onReceiveNotification(Intent intent) {
        NotificationReceiver.notifyUser(this, intent);
    }

    @Override
    public void callbackLoginHmac(UserProfile userProfile) {
        Intent it = new Intent();
        // Returns RESULT_OK with an empty intent to whoever started this screen, then closes it.
        setResult(Activity.RESULT_OK, it);
        finish();
    }

    @Override
    public void callbackErrorLoginHmac(int error_code, String error_msg) {
        // A 400 response shows the server's own message; every other code shows a generic retry
        // message.
        if(error_code == 400){
            showErrorSnackbar(error_msg);
        }else{
            showErrorSnackbar("Erro ao editar perfil. Tente novamente mais tarde.");
        }
    }

    private boolean isEmailValid(String email) {
        return email.contains("@") && email.contains(".");
    }

    /**
     * Compares the length against the library's configured minimum; a length equal to the minimum
     * counts as long enough.
     */
    private boolean isShortPassword(String password) {
        return (password.length() < LoginHmacConfig.LOGIN_MIN_PASSWORD_LENGHT);
    }

    /**
     * Needs the minimum length and only ASCII letters and digits, so any symbol or accented letter
     * fails.
     */
    private boolean isPasswordValid(String password) {
        if (isShortPassword(password)){
            return false;
        }
        return password.matches("[A-Za-z0-9]+");
    }

    /**
     * Check input text against regular expression for names and address
     */
    private boolean isBasicTextInputValid(String text){
        // Allows ASCII letters and digits, the Latin-1 range from À to ÿ, and whitespace after
        // trimming; a hyphen or apostrophe fails, so "Ana-Maria" is rejected.
        return text.trim().matches("[A-Za-zÀ-ÿ0-9\\s]+");
    }

    /**
     * Check if permission to read external storage already granted. If not granted, request permission.
     */
    protected void checkOrRequestReadExternalStoragePermission(){
        //Check if a permission to read external storage has already been granted by the user
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED");
            callGalleryActivity();
        } else {
            // True when the user denied before without blocking further prompts; an explanation
            // dialog is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Explain to the user before requesting the permission
                AlertDialog.Builder builder = createInfoAlertDialog(this, getString(R.string.app_name), getString(R.string.permission_read_external_storage));
                // Only the positive button makes the request; the negative one just shows the
                // error and leaves the gallery closed.
                builder.setPositiveButton(getString(R.string.dialog_positive_button_default_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Request permission to read external storage
                        ActivityCompat.requestPermissions(mSelfActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_negative_button_default_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showErrorSnackbar(getString(R.string.permission_read_external_storage_error));
                    }
                });
                builder.show();
            }else{
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE_REQUEST_CODE:
                // Only one permission is ever requested with this code, so the first result
                // decides; an empty array means the request was cancelled and counts as denied.
                if (permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Log.d("READ_EXTERNAL_STORAGE", "PERMISSION_GRANTED");
                    callGalleryActivity();

                } else {
                    Log.e("READ_EXTERNAL_STORAGE", "PERMISSION_DENIED");
                    showErrorSnackbar(getString(R.string.permission_read_external_storage_error));
                }
            break;
        }
    }
}
