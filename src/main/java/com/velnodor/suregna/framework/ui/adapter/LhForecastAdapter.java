/*
 * Binds LhForecastTip items into item_forecast rows in a RecyclerView. It shows each tip's title,
 * description and suggestion. Each holder records its top line's inflated visibility so that a
 * recycled holder can restore it.
 */
package com.velnodor.suregna.framework.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.bean.LhForecastTip;

import java.util.List;

public class LhForecastAdapter extends RecyclerView.Adapter<LhForecastAdapter.ForecastHolder>{

    /**
     * Held by reference, so later changes to the caller's list show up only after the caller
     * notifies the adapter.
     */
    List<LhForecastTip> forecastTipList;

    public LhForecastAdapter(List<LhForecastTip> forecastTipList) {
        this.forecastTipList = forecastTipList;
    }

    @Override
    public ForecastHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_forecast, viewGroup,false);

        return new ForecastHolder(view);
    }

    @Override
    public void onBindViewHolder(ForecastHolder forecastHolder, int i) {
        LhForecastTip tip = forecastTipList.get(i);
        forecastHolder.title.setText(tip.title);
        forecastHolder.des.setText(tip.description);
        forecastHolder.suggest.setText(tip.suggest);

        // Only the first row sets its top line visible. Other rows get back the visibility the
        // layout gave the view when it was inflated.
        if (i == 0){
            forecastHolder.top.setVisibility(View.VISIBLE);
        } else {
            forecastHolder.top.setVisibility(forecastHolder.topVisibility);
        }
    }

    @Override
    public int getItemCount() {
        // Assumes a non-null list; a null list passed to the constructor fails here.
        return forecastTipList.size();
    }

    class ForecastHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView des;
        TextView suggest;
        View top;
        /**
         * Captured in the constructor, before any bind has changed the view. A holder first bound
         * as row 0 and later reused for row 3 still gets the layout's original visibility back.
         */
        int topVisibility;

        public ForecastHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textTitle);
            des = itemView.findViewById(R.id.textDescription);
            suggest = itemView.findViewById(R.id.textSuggest);
            top = itemView.findViewById(R.id.lineTop);
            topVisibility = top.getVisibility();
        }
    }
}
