/*
 * Confirms a ride request from an origin passed in the intent plus two descriptions typed by the
 * user, then waits for a driver. The request button posts the ride. Its success listener hides the
 * form, starts a countdown and swaps in a cancel button bound to the returned ride id. Push
 * notifications reach onReceiveNotification, which ends the wait when no driver is found or opens
 * the ride screen on acceptance unless isCorridaCancelada is set. The listeners share the buttons,
 * progress bar, countdown and that flag. No-driver, timeout and cancel outcomes close the screen
 * through prepareBackToApp after a delay, while acceptance finishes it at once.
 */
package com.veltaren.motolive.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.loginhmac.models.UserProfileManager;
import com.veltaren.loginhmac.urls.ConnectionUtils;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;
import com.veltaren.motolive.base.MyBaseActivity;
import com.veltaren.motolive.config.CorridaConfig;
import com.veltaren.motolive.domain.taxi.models.Corrida;
import com.veltaren.motolive.notificacao.NotificacaoCorrida;
import com.veltaren.motolive.notificacao.NotificationReceiver;
import com.veltaren.notificacao.gcm.models.Notificacao;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmarCorridaActivity extends MyBaseActivity {

    private ProgressBar progressBar;
    private EditText et_descricao;
    private EditText et_descricao_destino;
    private TextView tv_minha_localizacao;
    private View v_corrida_info;
    private TextView tv_aguardando_mototaxi;
    private TextView tv_timeout_solicitacao;
    private Button bt_solicitar_corrida;
    private Button bt_cancelar_corrida;

    /**
     * Created only after a successful request, so it is null before then. It is cancelled on
     * cancel, on a no-driver notice and in onDestroy.
     */
    private CountDownTimer mCountdownTimer;
    /**
     * True while a cancel is pending or has succeeded; onReceiveNotification reads it to ignore an
     * acceptance.
     */
    private boolean isCorridaCancelada = false;
    /**
     * Holds the server-assigned ride id once the request succeeds; the cancel button's listener
     * reads it when tapped.
     */
    private String corridaId = "";
    /**
     * Origin data taken from intent extras; any of these may be null when its key is missing.
     */
    private String mOrigemGeolocation, mOrigemAddress;
    private String mOrigemCidade, mOrigemEstado, mOrigemPais, mOrigemRua, mOrigemBairro;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirmar_corrida);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getTitle());

        // Must run before initUIElements, which reads mOrigemAddress to fill the location label.
        fillGeolocationData(getIntent());
        initUIElements();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks and onFinish can't update views or schedule a finish
        // after the screen is destroyed.
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Dados geolocalizados da origem
     */
    protected void fillGeolocationData(Intent intent) {
        // getStringExtra returns null for absent keys. A null geolocation later blocks the
        // request, while the other fields are sent as empty strings.
        mOrigemGeolocation = intent.getStringExtra("origem_geolocation");
        mOrigemAddress = intent.getStringExtra("origem_address");
        mOrigemCidade = intent.getStringExtra("origem_cidade");
        mOrigemEstado = intent.getStringExtra("origem_estado");
        mOrigemPais = intent.getStringExtra("origem_pais");
        mOrigemRua = intent.getStringExtra("origem_rua");
        mOrigemBairro = intent.getStringExtra("origem_bairro");
    }

    /**
     * Inicializa os elementos da UI
     */
    protected void initUIElements() {

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        et_descricao = (EditText) findViewById(R.id.valor_corrida_descricao);
        et_descricao_destino = (EditText) findViewById(R.id.valor_corrida_descricao_destino);
        tv_minha_localizacao = (TextView) findViewById(R.id.valor_minha_localizacao);
        if (mOrigemAddress != null) {
            tv_minha_localizacao.setText(mOrigemAddress);
        }
        tv_aguardando_mototaxi = (TextView) findViewById(R.id.corrida_label_aguardando_mototaxi);
        tv_timeout_solicitacao = (TextView) findViewById(R.id.corrida_countdown);
        v_corrida_info = findViewById(R.id.corrida_info_wrapper);
        bt_solicitar_corrida = (Button) findViewById(R.id.bt_solicitar_corrida);
        bt_cancelar_corrida = (Button) findViewById(R.id.bt_cancelar_corrida);

        bt_solicitar_corrida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = ConfirmarCorridaActivity.this;

                // Connectivity is checked before validation, so an offline user sees only the
                // no-internet message and no field errors.
                if (!ConnectionUtils.isOnline(ConfirmarCorridaActivity.this, activity)) {
                    showErrorSnackbar("No momento você está sem internet");
                } else {
                    if (isValidForm()) {
                        // The button is disabled before the request so repeated taps don't send
                        // duplicates. It is re-enabled when the request can't be sent or fails.
                        bt_solicitar_corrida.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);

                        HashMap<String, String> params = new HashMap<>();
                        long id_conta = UserProfileManager.getContaID(activity);

                        // An account id of -1 is taken to mean no logged-in account, and the
                        // request is not built.
                        if (id_conta == -1) {
                            showErrorSnackbar("ERRO: Conta inexistente. Você está logado?");
                            bt_solicitar_corrida.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        } else if (mOrigemGeolocation == null){
                            showErrorSnackbar( getString(R.string.request_error_null) );
                            bt_solicitar_corrida.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            String descricao = et_descricao.getText().toString().trim();
                            String descricao_destino = et_descricao_destino.getText().toString().trim();
                            params.put(Corrida.POST_FIELD_CONTA_ID, "" + id_conta);

                            // The geolocation ternary on the next line always takes the value,
                            // since a null geolocation was rejected above.
                            params.put(Corrida.POST_FIELD_ORIGEM_ADDRESS, mOrigemAddress != null ? mOrigemAddress : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_GEOLOCATION, mOrigemGeolocation != null ? mOrigemGeolocation : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_PAIS, mOrigemPais != null ? mOrigemPais : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_ESTADO, mOrigemEstado != null ? mOrigemEstado : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_CIDADE, mOrigemCidade != null ? mOrigemCidade : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_BAIRRO, mOrigemBairro != null ? mOrigemBairro : "");
                            params.put(Corrida.POST_FIELD_ORIGEM_RUA, mOrigemRua != null ? mOrigemRua : "");

                            params.put(Corrida.POST_FIELD_DESCRICAO, descricao);
                            params.put(Corrida.POST_FIELD_DESCRICAO_DESTINO, descricao_destino);

                            // The success listener drives the waiting phase, and the error
                            // listener restores the request button.
                            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(activity,
                                    "https://rides.example/api/v1/corrida/solicitarcorrida/", params,
                                    createSolicitacaoSuccessListener(), createMyReqErrorListener());

                            // A null request is handled like a send failure: the message is shown,
                            // the button is restored and the spinner is hidden.
                            if (myReq == null) {
                                showErrorSnackbar( getString(R.string.request_error_null) );
                                bt_solicitar_corrida.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                MyApplication.addToRequestQueue(myReq);
                            }
                        }
                    }
                }
            }

        });

    }

    /**
     * Cancela solicitação de corrida a partir do ID devolvido pelo server
     */
    public void cancelarCorrida(String id_corrida) {
        // The flag is set before the request goes out, so a "corrida_aceita" arriving while the
        // cancel is pending is ignored. It is reset when the cancel can't be sent.
        isCorridaCancelada = true;
        // The cancel button stays disabled while the cancel is in flight, so a second tap can't
        // send a duplicate.
        bt_cancelar_corrida.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        final Activity activity = ConfirmarCorridaActivity.this;

        HashMap<String, String> params = new HashMap<>();
        long id_conta = UserProfileManager.getContaID(activity);

        if (id_conta == -1) {
            showErrorSnackbar("ERRO: conta inexistente.");
            isCorridaCancelada = false;
            bt_cancelar_corrida.setEnabled(true);
        } else {
            params.put(Corrida.POST_FIELD_CONTA_ID, "" + id_conta);
            // Sends the id that the ride request's response returned, as kept by
            // ativaCancelarCorridaButton.
            params.put("corrida_id", id_corrida);
            JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(activity,
                    "https://rides.example/api/v1/corrida/uscancelarcorrida/", params,
                    createCancelarSuccessListener(), createCancelarErrorListener());

            if (myReq == null) {
                showErrorSnackbar( getString(R.string.request_error_null) );
                isCorridaCancelada = false;
                bt_cancelar_corrida.setEnabled(true);
            } else {
                MyApplication.addToRequestQueue(myReq);
                // Once the cancel is queued, the countdown is stopped so its onFinish can't close
                // the screen while the cancel is pending.
                tv_aguardando_mototaxi.setText(getString(R.string.corrida_aguardando_cancelamento));
                if (mCountdownTimer != null) {
                    mCountdownTimer.cancel();
                }
                tv_timeout_solicitacao.setText("");
            }
        }
    }

    /**
     * Uma vez que a corrida foi solicitada com sucesso, libera o botão de cancelar corrida
     * com o ID da corrida
     */
    private void ativaCancelarCorridaButton(String id_corrida) {
        // Stored in a field, because the listener reads the id at click time rather than capturing
        // the argument.
        corridaId = id_corrida;
        bt_cancelar_corrida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarCorrida(corridaId);
            }
        });
        // Swaps the buttons: from here on only cancel is visible, and the request button is
        // hidden, not just disabled.
        bt_cancelar_corrida.setEnabled(true);
        bt_cancelar_corrida.setVisibility(View.VISIBLE);
        bt_solicitar_corrida.setVisibility(View.GONE);
    }

    /**
     * Listener de sucesso para requisição de solicitação de corrida ao server
     */
    private Response.Listener<JSONObject> createSolicitacaoSuccessListener() {
        // Volley delivers this on the main thread, so the listener can touch views directly.
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Parse do JSON tem que ficar dentro de um try catch
                Log.d("RESPONSE OK >>> ", response.toString());
                try {
                    // The value is compared as text: "true" in any case counts as success. Any
                    // other value is a refusal, whose "motivo" is shown in a dialog, and a missing
                    // key throws JSONException into the catch below.
                    String sucesso = response.getString("success");
                    if (Boolean.parseBoolean(sucesso) == false) {
                        String motivo = response.getString("motivo");
                        showInfoAlertDialog(ConfirmarCorridaActivity.this, getString(R.string.dialog_title), motivo);
                    } else {
                        // A success without "id_corrida" can't be cancelled or tracked, so it is
                        // shown as an error and the form stays usable.
                        if (response.has("id_corrida")) {
                            String id_corrida = response.getString("id_corrida");
                            //Oculta os blocos de entrada de dados da UI'
                            v_corrida_info.setVisibility(View.GONE);

                            //Começa a tratar o timeout para aguardar se algum taxista aceitará a corrida
                            tv_aguardando_mototaxi.setVisibility(View.VISIBLE);
                            tv_timeout_solicitacao.setVisibility(View.VISIBLE);

                            try {
                                // The wait length comes from a string resource. For example, "60"
                                // gives 60000 ms, ticking about once a second, and the label shows
                                // the whole seconds left, truncated.
                                int timeout_secs = Integer.parseInt(getString(R.string.corrida_countdown_start_secs));
                                long timeout_count = TimeUnit.SECONDS.toMillis(timeout_secs);

                                mCountdownTimer = new CountDownTimer(timeout_count, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                        long secsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                                        tv_timeout_solicitacao.setText(String.valueOf(secsUntilFinished));
                                    }

                                    // A timeout shows the no-driver status and closes the screen
                                    // after the delay, even though no cancel was sent.
                                    public void onFinish() {
                                        Log.d(">> CORRIDA SOLICITADA", "FINISH COUNTDOWN!!");
                                        tv_timeout_solicitacao.setText("");
                                        //Se houver um timeout, mostrar estes textos
                                        tv_aguardando_mototaxi.setText(getString(R.string.corrida_situacao_sem_taxista));
                                        if (mCountdownTimer != null) mCountdownTimer.cancel();
                                        progressBar.setVisibility(View.GONE);
                                        prepareBackToApp();
                                    }
                                };
                                mCountdownTimer.start();

                            } catch (NumberFormatException nfe) {
                                Log.e("CountdownCorrida", "Falha ao converter timeout value!");
                                nfe.printStackTrace();
                                tv_timeout_solicitacao.setText("");
                            }
                            // The early return skips re-enabling the request button and hiding the
                            // spinner, so the spinner keeps running during the wait.
                            ativaCancelarCorridaButton(id_corrida);
                            return;
                        } else {
                            //qq coisa colocar mensagem de erro na tela
                            showErrorSnackbar(getString(R.string.error_corrida_sem_id));
                        }

                    }
                    // Reached after a refusal or a missing id, so the user can submit again.
                    bt_solicitar_corrida.setEnabled(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorSnackbar(getString(R.string.login_error_server));
                    bt_solicitar_corrida.setEnabled(true);
                }
                progressBar.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Listener de sucesso para requisição de cancelar corrida ao server
     */
    private Response.Listener<JSONObject> createCancelarSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Parse do JSON tem que ficar dentro de um try catch
                Log.d("RESPONSE OK >>> ", response.toString());
                try {
                    String sucesso = response.getString("success");
                    // A refusal or an unreadable answer clears the flag and hides the spinner. The
                    // cancel button, disabled when the cancel was sent, is not re-enabled here.
                    if (Boolean.parseBoolean(sucesso) == false) {
                        // Refused: as after a failed request, a later acceptance is honoured again.
                        progressBar.setVisibility(View.GONE);
                        isCorridaCancelada = false;
                        String motivo = response.getString("motivo");
                        showErrorSnackbar(motivo);
                    } else {
                        // On a confirmed cancel the flag stays true, so an acceptance arriving
                        // during the close delay is still ignored.
                        progressBar.setVisibility(View.GONE);
                        tv_aguardando_mototaxi.setText(getString(R.string.corrida_cancelada));
                        if (mCountdownTimer != null) mCountdownTimer.cancel();
                        tv_timeout_solicitacao.setText("");
                        prepareBackToApp();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    isCorridaCancelada = false;
                    showErrorSnackbar(getString(R.string.login_error_server));
                }
            }
        };
    }

    /**
     * Listener de erro para requisição de solicitação de corrida ao server
     */
    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors can carry no message, in which case a generic retry text is shown
                // instead.
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                    showErrorSnackbar(error.getMessage());
                } else {
                    showErrorSnackbar( "Houve um erro na sua solicitação, por favor tente novamente." );
                }

                // The request button is restored only here and in the success path, never during a
                // pending request.
                bt_solicitar_corrida.setEnabled(true);
                progressBar.setVisibility(View.GONE);

            }
        };
    }

    /**
     * Listener de erro para requisição de cancelamento de corrida ao server
     */
    private Response.ErrorListener createCancelarErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no message nothing is shown, and only the spinner and flag are reset.
                if (error.getMessage() != null) {
                    Log.d("RESPONSE ERROR!! >>> ", error.getMessage());
                    error.printStackTrace();
                    showErrorSnackbar(error.getMessage());
                }

                progressBar.setVisibility(View.GONE);
                // Clearing the flag lets a later acceptance notification open the ride screen
                // again.
                isCorridaCancelada = false; //reabilita estado de cancelar corrida, marca como ativada
                bt_cancelar_corrida.setEnabled(false);
            }
        };
    }

    /**
     * Validação do form
     */
    private boolean isValidForm() {
        // Both fields are checked even when the first fails, so every empty field is marked at
        // once.
        boolean isValid = true;

        // Reset errors.
        et_descricao.setError(null);
        et_descricao_destino.setError(null);

        String descricao = et_descricao.getText().toString().trim();
        if (descricao.isEmpty()) {
            isValid = false;
            et_descricao.setError(getString(R.string.error_field_required));

        }

        String descricao_destino = et_descricao_destino.getText().toString().trim();
        if (descricao_destino.isEmpty()) {
            isValid = false;
            et_descricao_destino.setError(getString(R.string.error_field_required));

        }

        return isValid;
    }

    /**
     * Define tratamento para não permitir o cancelamento de uma corrida após a sua confirmação pelo taxista
     */
    @Override
    protected void onReceiveNotification(Intent dataIntent) {
        // A notification without a type, or of an unrelated type, is passed on to
        // NotificationReceiver.notifyUser unchanged.
        if (dataIntent.hasExtra(Notificacao.KEY_TIPO)) {
            String notificacao_tipo = dataIntent.getStringExtra(Notificacao.KEY_TIPO);

            // A server no-driver notice ends the wait the same way as a local timeout. It also
            // disables both buttons, so no new request or cancel can start during the close delay.
            if( notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_SEM_TAXISTA) ) {
                bt_solicitar_corrida.setEnabled(false);
                bt_cancelar_corrida.setEnabled(false);

                tv_aguardando_mototaxi.setText(getString(R.string.corrida_situacao_sem_taxista));
                if (mCountdownTimer != null) mCountdownTimer.cancel();
                tv_timeout_solicitacao.setText("");
                progressBar.setVisibility(View.GONE);
                prepareBackToApp();
            } else if( notificacao_tipo.equals(NotificacaoCorrida.TIPO_CORRIDA_ACEITA) ) {
                //Ignora se tiver cancelada a mesma e não permitir mudança para tela de corrida
                if(!isCorridaCancelada) {
                    // Acceptance disables both buttons before the switch, so a tap during the
                    // transition can't send a cancel.
                    bt_solicitar_corrida.setEnabled(false);
                    bt_cancelar_corrida.setEnabled(false);
                    progressBar.setVisibility(View.GONE);
                    Intent corridaIntent = new Intent(this, CorridaActivity.class);
                    // All notification extras are copied, so the ride screen receives the ride
                    // data the server sent.
                    corridaIntent.putExtras(dataIntent.getExtras());
                    startActivity(corridaIntent);
                    finish();
                }
            } else {
                NotificationReceiver.notifyUser(this, dataIntent);
            }
        } else {
            NotificationReceiver.notifyUser(this, dataIntent);
        }
    }

    /**
     * Fecha esta Activity após um breve intervalo
     */
    private void prepareBackToApp() {
        // The Handler is created on the thread calling this, which is the UI thread in every
        // caller here. The delay leaves the final status readable before the screen closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after CorridaConfig.GO_BACK_DELAY milliseconds, so the final status stays
                // on screen until then.
                finish();
            }
        }, CorridaConfig.GO_BACK_DELAY);
    }

}
