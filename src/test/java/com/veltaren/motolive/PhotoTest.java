/*
 * Drives the profile photo flow through the real screens. A test taps the picture, picks a source
 * in the dialog and answers the started camera or gallery intent with a made-up result. It then
 * checks the bitmap and rotation the ImageView shows, saves, and fetches the uploaded image back
 * from the backend to check its pixel size. Gallery answers the media store query for the gallery
 * case, and its static path must be set before the screen reads it. The upload is expected with
 * the turn applied to its pixels, so its width and height swap, while on screen only the view
 * carries the rotation.
 */
package com.veltaren.motolive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.veltaren.loginhmac.activities.UsuarioActivity;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.activities.PerfilUsuarioActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** A profile photo from the camera or the gallery is bounded, turned and sent as Base64. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppTestBase {

    /** The phone's media store: one picture, its file and its orientation. */
    public static class Gallery extends ContentProvider {
        /**
         * Absolute path of the JPEG that every query reports in the DATA column; static because
         * Robolectric creates the provider instance itself, so the test sets it before the
         * provider is used.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any URI, selection and sort order with one row built from the requested
         * projection: the DATA column gets path, and every other column gets the integer 90, which
         * is how the picked image comes to carry a 90-degree orientation. The URI's id is never
         * read, so any id under this authority reads the same file. The caller must pass a
         * projection, since the cursor's columns come from it.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? path : 90;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not served: insert, delete and update each throw
         * UnsupportedOperationException, so any write through this authority fails the test.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /** Taps the picture and picks a source in the dialog: the intent sent to the camera or gallery app. */
    private static ShadowActivity.IntentForResult pickSource(Activity screen, int button) {
        // Tapping the profile picture opens the source dialog; the button constant picks the
        // source, BUTTON_NEUTRAL for the camera and BUTTON_NEGATIVE for the gallery as the tests
        // use them.
        tap(screen, R.id.imagePerfil);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the intent has been started
        // before it is read; the result is null if nothing was started for a result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * Fetches the image the server profile points at: imagem holds a /media/... path, which is
     * joined to the http host, and the backend serves such paths from its in-memory images before
     * any signature check. Returns null if the bytes are not a decodable image.
     */
    private static Bitmap uploaded(JsonObject user) throws Exception {
        try (InputStream in = new URL("http://rides.example" + user.get("imagem").getAsString()).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        }
    }

    /**
     * A 600×400 camera frame is expected on screen as 300×200: the aspect stays 3:2 and the longer
     * side comes down to 300. Tapping rotate right sets the view's rotation to 90, and the upload
     * after signup is 200×300, so the turn is in the pixels sent.
     */
    @Test
    public void cameraPhotoIsBoundedTurnedAndSentAtSignup() throws Exception {
        final UsuarioActivity form = Robolectric.buildActivity(UsuarioActivity.class).setup().get();
        ShadowActivity.IntentForResult camera = pickSource(form, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The photo reaches the screen only as the data extra of the result, so the shown bitmap's
        // size proves it was read from there.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        ImageView image = (ImageView) form.findViewById(R.id.imagePerfil);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // The rotate button is expected to be showing once a photo is set.
        assertEquals(View.VISIBLE, form.findViewById(R.id.rotate_right_button).getVisibility());
        tap(form, R.id.rotate_right_button);
        assertEquals(90f, image.getRotation(), 0f);

        type(form, R.id.userFullName, "Diego Ramos");
        type(form, R.id.userEmail, "diego@motolive.example");
        type(form, R.id.userEmailConfirm, "diego@motolive.example");
        type(form, R.id.userPassword, "diego1");
        type(form, R.id.userPasswordConfirm, "diego1");
        type(form, R.id.userPhone, "71999990003");
        type(form, R.id.userCidade, "Salvador");
        type(form, R.id.userEstado, "BA");
        // Save, then the terms checkbox, then the second save button. waitUntil blocks until the
        // form finishes, so the upload has been made before the server is read.
        tap(form, R.id.userSaveButton);
        tap(form, R.id.checkbox_aceito);
        tap(form, R.id.userSaveButton2);
        waitUntil(form::isFinishing);

        // The new account's server record is found by the id the app stored after signup.
        Bitmap sent = uploaded(serverUser(UserProfileManager.getUserID(form)));
        assertEquals(200, sent.getWidth());
        assertEquals(300, sent.getHeight());
    }

    /**
     * A 900×300 JPEG picked from the gallery is expected on screen as 300×100, rotated 90 degrees,
     * the orientation Gallery reports; the uploaded copy is 100×300, already turned. The signed-in
     * seeded user is id 2 on the backend.
     */
    @Test
    public void galleryPhotoIsReadThroughMediaStoreWithItsOrientation() throws Exception {
        signInSeededUser();
        File file = File.createTempFile("foto", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap picture = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set before the provider is registered; query reads it at call time.
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Granted before the screen starts, so a permission check on the gallery read passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        final PerfilUsuarioActivity perfil = Robolectric.buildActivity(PerfilUsuarioActivity.class).setup().get();
        ShadowActivity.IntentForResult gallery = pickSource(perfil, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The id 7 in the URI is arbitrary, since Gallery ignores it.
        shadowOf(perfil).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ImageView image = (ImageView) perfil.findViewById(R.id.imagePerfil);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertEquals(90f, image.getRotation(), 0f);
        tap(perfil, R.id.profileSaveButton);
        waitUntil(perfil::isFinishing);

        Bitmap sent = uploaded(serverUser(2));
        assertEquals(100, sent.getWidth());
        assertEquals(300, sent.getHeight());
        // The locally stored profile also keeps a non-empty image after the save.
        assertFalse(UserProfileManager.getImagem(perfil).isEmpty());
    }
}
