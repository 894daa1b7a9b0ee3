/*
 * Shows a help screen with four image tiles; a tap on any tile opens HelpDetailActivity with that
 * tile's numeric type, title and page URL as intent extras. The fragment is the single click
 * listener for all four tiles, and onClick tells them apart by view id.
 */
package com.velnodor.suregna.Esp32.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseFragment;

public class HelpFragment extends BaseFragment implements View.OnClickListener{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        initView(view);
        return view;
    }

    /**
     * Each tile needs its own registration here, otherwise its id never reaches the onClick
     * switch.
     */
    private void initView(View view){
        view.findViewById(R.id.imagePrePregnancy).setOnClickListener(this);
        view.findViewById(R.id.imageCase).setOnClickListener(this);
        view.findViewById(R.id.imagePregnancy).setOnClickListener(this);
        view.findViewById(R.id.imageAdv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The type codes run 0 to 3 in the order prelude, pregnancy, case, share; the switch has
        // no default, so other ids do nothing.
        switch (id){
            case R.id.imageAdv:
                gotoDetail(3, "好物分享", "https://api.vendor.example/static/manual/main.html");
                break;
            case R.id.imageCase:
                gotoDetail(2, "好孕案例分享", "https://api.vendor.example/static/manual/case.html");
                break;
            case R.id.imagePrePregnancy:
                gotoDetail(0, "测排卵必读", "https://api.vendor.example/static/manual/lh.html");
                break;
            case R.id.imagePregnancy:
                gotoDetail(1, "测翻倍必读", "https://api.vendor.example/static/manual/hcg.html");
                break;
        }
    }

    /**
     * Requires the fragment to be attached, since getActivity() builds and launches the intent;
     * the extra keys are plain strings, so renaming one must be matched wherever it is read.
     */
    private void gotoDetail(int type, String title, String url){
        final Intent intent = new Intent();
        intent.setClass(getActivity(), HelpDetailActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        getActivity().startActivity(intent);
    }
}
