/*
 * Lists the user's rides inside a navigation drawer, using two panes when the layout has a detail
 * container. A ride-request notification, whether it arrives at launch or while the screen is
 * open, starts CorridaActivity with the same extras. Selecting a ride passes its JSON string to a
 * CorridaDetailFragment beside the list or to CorridaDetailActivity. The drawer opens the map, the
 * profile editor, a password-change dialog and logout. Its header shows the stored user profile
 * and is refreshed when a profile edit returns RESULT_OK.
 */
package com.veltaren.motolive.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.LoginHmac;
import com.veltaren.loginhmac.listeners.UserChangePasswordListener;
import com.veltaren.loginhmac.models.UserProfile;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.notificacao.NotificacaoCorrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.notificacao.gcm.models.Notificacao;

/**
 * An activity representing a list of Corridas. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link CorridaDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class CorridaListActivity extends MyBaseActivity
        implements CorridaListFragment.Callbacks, NavigationView.OnNavigationItemSelectedListener,
        UserChangePasswordListener {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    /**
     * Cached so the header is inflated only once. inflateHeaderView adds a new header on each
     * call, so later refreshes would otherwise stack duplicate headers.
     */
    private View menu_header_layout = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.lista_de_corridas);

        // Runs before the layout is set up. A ride request starts CorridaActivity on top, but this
        // activity still finishes setup and stays beneath it in the back stack.
        checkCorridaNotification(getIntent());

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        initMenu();

        if (findViewById(R.id.corrida_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((CorridaListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.corrida_list))
                    .setActivateOnItemClick(true);
        }

        // Handled once mTwoPane is known, so a tablet shows the detail beside the list.
        Bundle extras = getIntent().getExtras();

        // An extra named JSON_DETAIL opens that ride at start. An empty string is ignored. In
        // single-pane mode this starts CorridaDetailActivity on top of the list.
        if(extras != null && !extras.isEmpty()){
            if(extras.containsKey("JSON_DETAIL")){
                String jsonItem = extras.getString("JSON_DETAIL");

                if(!jsonItem.isEmpty()){
                    onItemSelected(jsonItem);
                }
            }
        }
    }

    /**
     * Sets the toolbar and the drawer toggle; syncState matches the toggle icon to the drawer's
     * current state. refreshMenuUserInfo then registers the item listener and fills the header.
     */
    protected void initMenu(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        refreshMenuUserInfo();
    }

    @Override
    protected void onReceiveNotification(Intent intent){

        // Anything that is not a ride request goes to the generic user notification.
        if(!checkCorridaNotification(intent)) {
            NotificationReceiver.notifyUser(this, intent);
        }
    }

    /**
     * Returns true only for TIPO_CORRIDA_SOLICITADA. All extras are copied so CorridaActivity
     * finds the KEY_OBJ ride JSON and the KEY_EXTRAS data it reads.
     */
    protected boolean checkCorridaNotification(Intent intent){

        if (intent.hasExtra(Notificacao.KEY_TIPO)) {
            if (intent.getStringExtra(Notificacao.KEY_TIPO).equals(NotificacaoCorrida.TIPO_CORRIDA_SOLICITADA)) {
                Intent notifIntent = new Intent(this, CorridaActivity.class);
                notifIntent.putExtras(intent.getExtras());
                startActivity(notifIntent);
                return true;
            } else {
                Log.d(">> Notif", "KEY TIPO NAO EH CORRIDA");
            }
        } else {
            Log.d(">> Notif", "SEM KEY TIPO");
        }

        return false;

    }

    /**
     * Callback method from {@link CorridaListFragment.Callbacks}
     * indicating that the item with the given JSON was selected.
     */
    @Override
    public void onItemSelected(String json) {
        // Both paths use the same ARG_CORRIDA_JSON key: as a fragment argument read in the
        // fragment's onCreate, or as an intent extra for the detail activity.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(CorridaDetailFragment.ARG_CORRIDA_JSON, json);
            CorridaDetailFragment fragment = new CorridaDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.corrida_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item.
            Intent detailIntent = new Intent(this, CorridaDetailActivity.class);

            detailIntent.putExtra(CorridaDetailFragment.ARG_CORRIDA_JSON, json);

            startActivity(detailIntent);
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Opening the map finishes this activity, so Back does not return to the list. The list
        // item itself only closes the drawer.
        if (id == R.id.menu_item_mapa) {
            Intent intent = new Intent(this, MapaActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.corridas_realizadas) {

        } else if (id == R.id.editar_perfil) {
            Intent editarPerfil = new Intent(this, PerfilUsuarioActivity.class);
            // The request code is matched in onActivityResult to refresh the drawer header.
            startActivityForResult(editarPerfil, MapaActivity.RESULT_EDITAR_PERFIL);

        } else if (id == R.id.trocar_senha) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.activity_trocar_senha, null);
            alertBuilder.setView(layout);
            final AlertDialog dialog = alertBuilder.create();

            Button save = (Button) layout.findViewById(R.id.userSavePasswordButton);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText oldPass = (EditText) layout.findViewById(R.id.changePasswordOld);
                    EditText newPass = (EditText) layout.findViewById(R.id.changePasswordNew);
                    EditText confirmPass = (EditText) layout.findViewById(R.id.changePasswordConfirm);
                    // Checks in order: any empty field puts the error on the old-password field, a
                    // mismatch puts it on the new one. Otherwise the change is sent and the dialog
                    // closes at once; the result arrives later in callbackChangePassword.
                    if (oldPass.getText().toString().isEmpty() || newPass.getText().toString().isEmpty()
                            || confirmPass.getText().toString().isEmpty()) {
                        oldPass.setError("Todos os campos são obrigatórios");
                        oldPass.requestFocus();
                    } else if (!newPass.getText().toString().equals(confirmPass.getText().toString())) {
                        newPass.setError("Novas senhas não coincidem");
                        newPass.requestFocus();
                    } else {
                        LoginHmac.changePassword(CorridaListActivity.this, oldPass.getText().toString(),
                                newPass.getText().toString(), CorridaListActivity.this);
                        dialog.dismiss();
                    }
                }
            });

            Button cancel = (Button) layout.findViewById(R.id.userCancelButton);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Touching outside does not close the dialog, so only the save and cancel buttons
            // dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        } else if (id == R.id.logout) {
            super.actionLogout();
        }

        // Reached for every item, logout included; returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void callbackChangePassword(boolean success, String msg) {
        // A failed change shows nothing; only success is reported.
        if (success) {
            showInfoSnackbar("Senha alterada com sucesso");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed edit leaves the header unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MapaActivity.RESULT_EDITAR_PERFIL:
                    refreshMenuUserInfo();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registers the drawer listener and marks the rides item as checked on each call. The header
     * is filled from the stored UserProfile. With no profile the texts stay as they were, and the
     * image changes only when a non-empty thumbnail path is present.
     */
    public void refreshMenuUserInfo(){

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.corridas_realizadas);

        if(menu_header_layout == null){
            menu_header_layout = navigationView.inflateHeaderView(R.layout.nav_header_corridas_realizadas);
        }

        SimpleDraweeView menu_image = (SimpleDraweeView)menu_header_layout.findViewById(R.id.nav_header_user_image);

        UserProfile userProfile = UserProfileManager.getUserProfile(this);

        if(userProfile != null) {

            if(userProfile.getThumbnail() != null && !userProfile.getThumbnail().isEmpty()){

                Uri imageUri = Uri.parse("http://rides.example" + userProfile.getThumbnail());

                menu_image.setImageURI(imageUri);

            }

            TextView header_username = (TextView) menu_header_layout.findViewById(R.id.nav_header_username);
            header_username.setText(userProfile.getUsuario().getSocialName());

            TextView header_email = (TextView) menu_header_layout.findViewById(R.id.nav_header_email);
            header_email.setText(userProfile.getUsuario().getEmail());
        }
    }




}
