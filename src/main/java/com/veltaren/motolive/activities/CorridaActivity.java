/*
 * Shows a requested ride and its assigned pilot, built from the ride JSON that a notification put
 * in the intent extras, and lets the user cancel it. onCreate binds the views, then initCorrida
 * parses the JSON into mCorrida and, when it is valid, asks the server for the ride's current
 * situation with an authenticated GET. initCancelButton parses the same extra on its own to fill
 * in the pilot fields and wire the cancel button, whose click sends an authenticated POST. A
 * situation other than in progress, a finished cancel request, or a pilot-cancelled or no-driver
 * notification goes through prepareBackToApp, which hides the button and closes the screen after a
 * delay.
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.config.CorridaConfig;
import com.veltaren.motolive.domain.rh.models.Funcionario;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificacaoCorrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.notificacao.gcm.models.Notificacao;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CorridaActivity extends MyBaseActivity {

    private TextView tv_piloto_nome;
    private TextView tv_piloto_telefone;
    private TextView tv_piloto_moto_modelo;
    private TextView tv_piloto_moto_placa;
    private SimpleDraweeView img_piloto;

    private Button bt_cancelar_corrida;

    /**
     * Holds the ride id as decimal text, set in initCancelButton; the cancel click sends it as
     * corrida_id.
     */
    private String notificacao_id;
    private String horario_de_inicio_da_notificacao;

    /**
     * Set by parseCorridaFromNotification; checkCorridaStatus runs only after that method returns
     * true, so mCorrida is non-null with an id other than -1 there.
     */
    private Corrida mCorrida = null;

    private String piloto_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView, because the layout inflates
        // SimpleDraweeView widgets.
        Fresco.initialize(this);

        setContentView(R.layout.activity_corrida);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        // Must run before initCancelButton, which writes into the text views and the button these
        // fields hold.
        initUIElements();
        initCorrida(getIntent());
        initCancelButton(getIntent());
    }


    public void checkCorridaStatus(){


        HashMap<String, String> params = new HashMap<>();

        long id_conta = UserProfileManager.getContaID(CorridaActivity.this);

        // getContaID returns -1 when no account is stored; then no request is sent and only the
        // snackbar appears.
        if(id_conta == -1){
            showErrorSnackbar(getString(R.string.error_no_conta));
        }else {

            final String URL = "http://rides.example/api/v1/corrida/" + mCorrida.getId() + "/";

            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedGet(CorridaActivity.this, URL,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // Starts as invalid with a generic message; only SITUACAO_EM_ANDAMENTO
                            // clears it. A known end state picks its own message, and an unknown
                            // situation, a null response or a failed parse keeps the generic one.
                            // For example, SITUACAO_FINALIZADA shows the finished-ride text, hides
                            // the button and closes the screen after GO_BACK_DELAY.
                            boolean is_valid = false;
                            String error_msg = getString(R.string.corrida_situacao_erro);

                            if(response != null){
                                Corrida corrida = Corrida.parse(response.toString());
                                if(corrida != null){
                                    if (corrida.getSituacao().equals(Corrida.SITUACAO_EM_ANDAMENTO)) {
                                        is_valid = true;
                                    } else if (corrida.getSituacao().equals(Corrida.SITUACAO_CANCELADA_MOTOTAXISTA)) {
                                        error_msg = getString(R.string.corrida_situacao_cancelada_mt);
                                    } else if (corrida.getSituacao().equals(Corrida.SITUACAO_CANCELADA_USUARIO)) {
                                        error_msg = getString(R.string.corrida_situacao_cancelada_us);
                                    } else if (corrida.getSituacao().equals(Corrida.SITUACAO_FINALIZADA)) {
                                        error_msg = getString(R.string.corrida_situacao_finalizada);
                                    } else if (corrida.getSituacao().equals(Corrida.SITUACAO_SEM_TAXISTA)) {
                                        error_msg = getString(R.string.corrida_situacao_sem_taxista);
                                    } else if (corrida.getSituacao().equals(Corrida.SITUACAO_SELECIONANDO_PILOTO)) {
                                        error_msg = getString(R.string.corrida_situacao_sel_piloto);
                                    }
                                }
                            }

                            if(!is_valid) {
                                Log.e(">> CorridaStatus!", "corrida id: " + mCorrida.getId() +
                                        " , erro ao buscar status ou status invalido");
                                showErrorSnackbar(error_msg);
                                prepareBackToApp();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or HTTP failure is handled like an invalid situation:
                            // message, then close.
                            Log.d(">> CorridaStatus ERR", "corrida id: " + mCorrida.getId() +
                                    " , foi tentou ser cancelada na MapaActivity! Algum fluxo saiu errado...");

                            showErrorSnackbar(getString(R.string.corrida_situacao_erro));
                            prepareBackToApp();
                        }
                    }
            );

            // If the authenticated request could not be built, nothing is queued and no message is
            // shown.
            if (myReq != null) {
                MyApplication.addToRequestQueue(myReq);
            }
        }
    }


    public void initCorrida(Intent intent){

        // True only when the KEY_OBJ extra is non-empty and parses to a ride whose id is not -1;
        // parsing also assigns mCorrida as a side effect.
        boolean apropriate = parseCorridaFromNotification(intent);

        if(apropriate){
            checkCorridaStatus();
        }else{
            // The parser has already shown its own message; no status request is sent and the
            // screen stays open.
            showErrorSnackbar(getString(R.string.corrida_situacao_erro));
        }


    }

    protected void initUIElements(){

        bt_cancelar_corrida = (Button) findViewById(R.id.bt_cancelar_corrida);

        tv_piloto_nome = (TextView) findViewById(R.id.piloto_nome);
        tv_piloto_telefone = (TextView) findViewById(R.id.piloto_telefone);
        tv_piloto_moto_modelo = (TextView) findViewById(R.id.piloto_moto_modelo);
        tv_piloto_moto_placa = (TextView) findViewById(R.id.piloto_moto_placa);

        img_piloto = (SimpleDraweeView) findViewById(R.id.piloto_imagem);

    }

    protected boolean parseCorridaFromNotification(Intent intent){

        boolean parsed_status = false;

        // A missing extra becomes an empty string, so it takes the "Corrida inválida" branch.
        String corrida_json = "";
        if(intent.hasExtra(Notificacao.KEY_OBJ)){
            corrida_json = intent.getStringExtra(Notificacao.KEY_OBJ);
        }
        Log.d(">>> CORRIDA JSON", corrida_json);

        if(corrida_json.isEmpty()){

            showErrorSnackbar("Corrida inválida");

        }else {

            this.mCorrida = Corrida.parse(corrida_json);

            // mCorrida is assigned even when its id is -1, but the method then reports failure.
            if(this.mCorrida == null || mCorrida.getId() == -1){

                showErrorSnackbar("Solicitação inválida");

            }else{
                parsed_status = true;
            }


        }

        return parsed_status;

    }

    /**
     * Parses its own Corrida from KEY_OBJ, separate from mCorrida, so it works whatever
     * initCorrida found. The button is made visible and wired only when that parse gives an id
     * other than -1.
     */
    protected void initCancelButton(Intent intent){

        String corrida_json = "";
        if(intent.hasExtra(Notificacao.KEY_OBJ)){
            corrida_json = intent.getStringExtra(Notificacao.KEY_OBJ);
        }
        Log.d(">>> CORRIDA JSON", corrida_json);

        if(corrida_json.isEmpty()){

            showErrorSnackbar("Corrida inválida");

        }else {


            Corrida corrida = Corrida.parse(corrida_json);

            if(corrida == null || corrida.getId() == -1){

                showErrorSnackbar("Solicitação inválida");

            }else{

                notificacao_id = Long.toString(corrida.getId());

                if(corrida.getPiloto() != null){

                    Funcionario piloto = corrida.getPiloto();

                    tv_piloto_nome.setText(piloto.getSocialName());
                    tv_piloto_telefone.setText(piloto.getTelefone());
                    tv_piloto_moto_modelo.setText(piloto.getMotoModelo());
                    tv_piloto_moto_placa.setText(piloto.getMotoPlaca());

                    Uri imageUri = null;

                    // The thumbnail is preferred over the full image. Either path is appended to
                    // the server host prefix, and with neither set the view keeps its layout
                    // default.
                    if(piloto.getThumbnail() != null && !piloto.getThumbnail().isEmpty()) {
                        imageUri = Uri.parse("http://rides.example" + piloto.getThumbnail());

                    }else if(piloto.getImagem() != null && !piloto.getImagem().isEmpty()){
                        imageUri = Uri.parse("http://rides.example" + piloto.getImagem());
                    }

                    if(imageUri != null) {
                        img_piloto.setImageURI(imageUri);
                    }

                }

                String notif_extras = "";

                if(intent.hasExtra(Notificacao.KEY_EXTRAS)){
                    notif_extras = intent.getStringExtra(Notificacao.KEY_EXTRAS);
                }

                JsonObject extras = Notificacao.parseExtras(notif_extras);

                // Stores the notification's start time from the extras, or an empty string when
                // that key is absent.
                horario_de_inicio_da_notificacao = extras.has("horario_de_inicio_da_notificacao") ? extras.get("horario_de_inicio_da_notificacao").getAsString() : "";

                bt_cancelar_corrida.setVisibility(View.VISIBLE);

                bt_cancelar_corrida.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> params = new HashMap<>();

                        long id_conta = UserProfileManager.getContaID(CorridaActivity.this);

                        // Same account check as the status request; without an account the POST is
                        // not sent.
                        if(id_conta == -1){
                            showErrorSnackbar(getString(R.string.error_invalid_conta));
                        }else{
                            params.put(Corrida.POST_FIELD_CONTA_ID, ""+id_conta);
                            params.put("corrida_id", notificacao_id);

                            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(CorridaActivity.this,
                                    "http://rides.example/api/v1/corrida/uscancelarcorrida/",
                                    params,
                                    createMyReqSuccessListener(),
                                    createMyReqErrorListener());

                            // A request that could not be built is reported to the user, unlike in
                            // checkCorridaStatus.
                            if (myReq != null) {
                                MyApplication.addToRequestQueue(myReq);
                            } else {
                                showErrorSnackbar(getString(R.string.request_error_null));
                            }
                        }

                    }
                });
            }
        }
    }


    /**
     * Called for notifications that arrive while this screen is open. A pilot cancellation or a
     * no-driver event shows the message and closes after the delay. Any other type shows it as
     * info, passes it to NotificationReceiver and finishes at once. A typed notification with an
     * empty message is ignored.
     */
    @Override
    protected void onReceiveNotification(Intent intent){

        if (intent.hasExtra(Notificacao.KEY_TIPO)) {
            String notificacao_tipo = intent.getStringExtra(Notificacao.KEY_TIPO);
            String msg = "";
            if(intent.hasExtra(Notificacao.KEY_MSG)){
                msg = intent.getStringExtra(Notificacao.KEY_MSG);
            }
            if(!msg.isEmpty()) {
                if (notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_MT_CANCELADA)) {
                    //prepare to go back to App
                    showErrorSnackbar(msg);
                    prepareBackToApp();
                } else if (notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_SEM_TAXISTA)) {
                    showErrorSnackbar(msg);
                    prepareBackToApp();
                } else {
                    showInfoSnackbar(msg);
                    NotificationReceiver.notifyUser(this, intent);
                    finish();
                }
            }

        }else{
            // Without a type the intent is just handed on for a user notification, and the screen
            // stays open.
            NotificationReceiver.notifyUser(this, intent);
        }

    }


    /**
     * Hides the cancel button so no cancellation can be sent while closing, then finishes after
     * CorridaConfig.GO_BACK_DELAY milliseconds, leaving the last snackbar visible meanwhile. The
     * Handler binds to the calling thread's looper, which is the main thread for these UI
     * callbacks.
     */
    private void prepareBackToApp(){
        bt_cancelar_corrida.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, CorridaConfig.GO_BACK_DELAY);
    }

    private Response.Listener<JSONObject> createMyReqSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d("RESPONSE OK >>> ", response.toString());

                try {
                    // Read as a string, so Boolean.parseBoolean counts only "true" in any case; a
                    // JSON boolean true also reads as "true". A missing key throws JSONException,
                    // which is only logged.
                    String sucesso = response.getString("success");

                    if (Boolean.parseBoolean(sucesso)) {
                        showInfoSnackbar(getString(R.string.corrida_acao_cancelada_us));
                    }else{
                        String motivo = response.getString("motivo");
                        showErrorSnackbar(motivo);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs whatever the outcome, so the screen closes even when the server refused the
                // cancellation or the body lacked the expected keys.
                prepareBackToApp();

            }
        };
    }

    /**
     * On a request error the screen stays open with the button visible, so the user can tap again.
     * The message is shown only when the error carries one.
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(error.getMessage() != null){
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                    showErrorSnackbar(error.getMessage());
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
