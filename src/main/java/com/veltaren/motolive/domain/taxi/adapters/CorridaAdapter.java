/*
 * Binds a list of Corrida objects to ListView rows. getView inflates corrida_list_layout only when
 * no recycled row is offered, and keeps its widgets in a CorridaListViewHolder stored as the row's
 * tag. Each bind writes the pilot's name, the registration date and the localized status label
 * into three text lines, then points the image at the pilot's picture. The list is kept by
 * reference, not copied, so the caller owns its contents.
 */
package com.veltaren.motolive.domain.taxi.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.taxi.models.Corrida;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CorridaAdapter extends BaseAdapter {
    private Context mContext;
    private List<Corrida> mList;
    private LayoutInflater mLayoutInflater=null;

    public CorridaAdapter(Context context, List<Corrida> list){
        mContext = context;
        mList = list;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mList.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the item id, not the ride's server id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        CorridaListViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new one is built and its holder
        // attached as the tag for later reuse.
        if(convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.corrida_list_layout, null);

            viewHolder = new CorridaListViewHolder(v);
            v.setTag(viewHolder);

        }
        else {
            // View v is not null so just reuse it instead of inflating a new one, just need to update widget and text states
            viewHolder = (CorridaListViewHolder)v.getTag();
        }

        Corrida corrida = mList.get(position);
        if (corrida != null)
        {
            // Any non-null Corrida must carry a pilot and a registration date, because both are
            // dereferenced here without a check. The date is formatted in the device locale.
            String data_de_cadastro = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(corrida.getDataDeCadastro());
            viewHolder.mTextLine1.setText(corrida.getPiloto().getSocialName());
            viewHolder.mTextLine2.setText(data_de_cadastro);
            viewHolder.mTextLine3.setText(corrida.getSituacaoVerboseName(mContext));
            Uri imageUri = null;
            // The thumbnail path is preferred over the full image. Both are server-relative and
            // are appended to the host prefix, so thumbnail "/media/t.jpg" becomes the host
            // followed by "/media/t.jpg".
            if( (corrida.getPiloto().getThumbnail() != null) && !corrida.getPiloto().getThumbnail().isEmpty() ) {
                imageUri = Uri.parse("https://rides.example" + corrida.getPiloto().getThumbnail());
            }
            else if( (corrida.getPiloto().getImagem() != null) && !corrida.getPiloto().getImagem().isEmpty() ) {
                imageUri = Uri.parse("https://rides.example" + corrida.getPiloto().getImagem());
            }
            // When both paths are empty, imageUri stays null, so a recycled row's old picture is
            // cleared instead of being kept.
            viewHolder.mImage.setImageURI(imageUri);
        }
        return v;
    }
}
