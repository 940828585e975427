package com.veltaren.motolive.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A fragment representing a single Corrida detail screen.
 * This fragment is either contained in a {@link CorridaListActivity}
 * in two-pane mode (on tablets) or a {@link CorridaDetailActivity}
 * on handsets.
 */
public class CorridaDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_CORRIDA_JSON = "item_json";

    /**
     * The corrida this fragment is presenting.
     */
    private Corrida mCorrida;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CorridaDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_CORRIDA_JSON)) {

            mCorrida = Corrida.parse(getArguments().getString(ARG_CORRIDA_JSON));

            Activity activity = this.getActivity();
            CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity
                    .findViewById(R.id.toolbar_layout);
            if (appBarLayout != null) {
                appBarLayout.setTitle(this.getString(R.string.corrida_detail_title));
                appBarLayout.setExpandedTitleColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));
            }

            SimpleDraweeView toolbar_image = (SimpleDraweeView) activity
                    .findViewById(R.id.toolbar_image);

            if(mCorrida != null && mCorrida.getPiloto() != null && mCorrida.getPiloto().getImagem() != null) {

                Uri imageUri = Uri.parse("http://rides.example" + mCorrida.getPiloto().getImagem());

                toolbar_image.setImageURI(imageUri);

            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_corrida_detail, container, false);

        // Show the corrida details in the TextViews.
        if (mCorrida != null) {

            String data_de_cadastro = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    .format(mCorrida.getDataDeCadastro());

            // A ride still without a pilot leaves the name empty.
            if (mCorrida.getPiloto() != null) {
                ((TextView) rootView.findViewById(R.id.corrida_detail_value_user_name))
                        .setText(mCorrida.getPiloto().getSocialName());
            }

            ((TextView) rootView.findViewById(R.id.corrida_detail_value_datetime))
                    .setText(data_de_cadastro);

            ((TextView) rootView.findViewById(R.id.corrida_detail_value_situacao))
                    .setText(mCorrida.getSituacaoVerboseName(this.getContext()));

            ((TextView) rootView.findViewById(R.id.corrida_detail_value_origem_address))
                    .setText(mCorrida.getOrigem_address());
        }

        return rootView;
    }
}
