/*
 * Shows a finished ride to be rated, filled from intent extras: the person's name, the ride time
 * reformatted for display and a photo loaded from the server. A tap on the rating button reads the
 * stars and a note, and posts them as an authenticated request through evaluateCustomer. It then
 * closes the screen at once, without waiting for the answer. Ids missing from the extras stay at 0
 * and are sent as such. Back navigation goes to the ride list instead of the previous screen.
 */
package com.veltaren.motolive.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.loginhmac.models.HmacJsonRequest;
import com.veltaren.motolive.R;
import com.veltaren.motolive.base.MyApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity que permite ao cliente avaliar o piloto da corrida
 */

public class AvaliarClienteActivity extends AppCompatActivity {

    /**
     * Ids read from the extras; each stays 0 when its key is absent, and all three go into the
     * rating request.
     */
    private long corridaId;
    private long clienteId;
    private long taxistaId;
    private String timeCorrida;
    private String nomeCliente;
    private Uri imageUri;
    private float nota;

    private final String CORRIDAIDPARAM = "corrida";
    private final String AVALIADOPARAM = "avaliado";
    private final String AVALIADORPARAM = "avaliador";
    private final String NOTAPARAM = "nota";
    private final String OBSEVACAOPARAM = "obs";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before the layout is inflated, because the layout holds a
        // SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_avaliar_cliente);

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing on screen is filled in, but the button wired below still posts
        // the request with the default ids.
        if(bundle!=null){

            if(bundle.containsKey("idCorrida"))
                corridaId = bundle.getLong("idCorrida");
            if(bundle.containsKey("idCliente"))
                clienteId = bundle.getLong("idCliente");
            if(bundle.containsKey("idTaxista"))
                taxistaId = bundle.getLong("idTaxista");
            if(bundle.containsKey("timeCorrida"))
                timeCorrida = bundle.getString("timeCorrida");
            if(bundle.containsKey("nomePiloto"))
                nomeCliente = bundle.getString("nomePiloto");
            if(bundle.containsKey("pilotoFoto"))
                imageUri =  Uri.parse("https://rides.example"+bundle.getString("pilotoFoto"));

            TextView nomecliente = (TextView)findViewById(R.id.cliente_nome);
            TextView time = (TextView)findViewById(R.id.cliente_data_e_hora);
            SimpleDraweeView imagemView = (SimpleDraweeView)findViewById(R.id.taxista_foto);

            nomecliente.setText(nomeCliente);

            // There are three cases for the ride time. A server value is reordered, an empty one
            // shows the raw current Date text, and a missing one shows the current time as
            // day/month/year with a 12-hour clock.
            if (timeCorrida != null) {
                if (!timeCorrida.isEmpty()) {
                    // Expects "date time" with the date as year-month-day, so "Y-M-D t" is shown
                    // as "D/M/Y t". A value without a space, or with fewer than three
                    // dash-separated date parts, throws ArrayIndexOutOfBoundsException here.
                    String[] date = timeCorrida.split(" ");
                    String[] date2 = date[0].split("-");
                    String dataFormatada = date2[2] + "/" + date2[1] + "/" + date2[0] + " " + date[1];
                    time.setText(dataFormatada);
                } else {
                    time.setText(new Date().toString());
                }
            } else {
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
                String dtformatada = dateFormat.format(new Date());
                time.setText(dtformatada);
            }

            // The photo view may be absent from the layout, so both the view and the URI are
            // checked.
            if (imageUri != null && imagemView != null) {
                imagemView.setImageURI(imageUri);
            }

        }// fim do if bundle

        Button bt_avaliar_cliente = (Button)findViewById(R.id.bt_avaliar_cliente);
        bt_avaliar_cliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.setBackgroundColor(Color.GRAY);
                view.setActivated(false);

                RatingBar rating = (RatingBar) findViewById(R.id.rb_avaliar);
                EditText mObsView = (EditText) findViewById(R.id.avaliacaoObs);

                // The stars are truncated to a whole number, so 3.5 stars are sent as 3.
                int nota = (int) rating.getRating();
                String obs = mObsView.getText().toString();

                // The ids are passed in the order of evaluateCustomer's parameters: ride, driver,
                // customer.
                evaluateCustomer(corridaId, taxistaId, clienteId, nota, obs);

                // The screen closes right after the request is queued. Only a failure is shown,
                // in a toast.
                finish();
            }
        });
    }// fim do OnCreate

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this screen; the list is then started explicitly so
        // that back lands there.
        super.onBackPressed();
        Intent mIntent = new Intent(AvaliarClienteActivity.this, CorridaListActivity.class);
        startActivity(mIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Avaliar cliente
     */
    private void evaluateCustomer( long idCorrida, long idTaxista, long idCliente,  int nota, String obs) {

        String url = "https://rides.example/api/v1/avaliacao/";
        HashMap<String, String> params = new HashMap<>();
        // Related records are sent as API resource paths rather than bare ids, so a ride id of 42
        // becomes "/api/v1/corrida/42/".
        params.put(CORRIDAIDPARAM, "/api/v1/corrida/" + idCorrida + "/");
        // The customer is sent as the one giving the rating and the driver as the one being rated.
        params.put(AVALIADORPARAM, "/api/v1/user/" + idCliente + "/");
        params.put(AVALIADOPARAM, "/api/v1/user/" + idTaxista + "/");
        params.put(NOTAPARAM, String.valueOf(nota));
        // The note is sent as typed, including when it is empty.
        params.put(OBSEVACAOPARAM, obs);

        // The response is ignored. An error arrives after the screen has closed, so it is told in
        // a toast on the application context.
        JsonObjectRequest myReq = HmacJsonRequest.createAuthenticatedPost(this, url, params, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Não foi possível enviar a avaliação.",
                                Toast.LENGTH_LONG).show();
                    }
                });
        // The request goes on the application-wide queue, so it keeps running after this screen
        // finishes.
        MyApplication.addToRequestQueue(myReq);
    }
}
