package com.veltaren.motolive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.veltaren.motolive.R;

/**
 * Detail of one past ride, opened from CorridaListActivity with the ride's JSON.
 */
public class CorridaDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_corrida_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(CorridaDetailFragment.ARG_CORRIDA_JSON,
                    getIntent().getStringExtra(CorridaDetailFragment.ARG_CORRIDA_JSON));
            CorridaDetailFragment fragment = new CorridaDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.corrida_detail_container, fragment)
                    .commit();
        }
    }
}
