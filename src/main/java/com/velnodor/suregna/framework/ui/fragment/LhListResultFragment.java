/*
 * Lists the host LhTestResultActivity's results in a RecyclerView. Every resume reloads the
 * adapter with the entries that TestDataResultUtil.getAvailableData keeps, and tapping a row opens
 * BaseResultDetailActivity with that result.
 */
package com.velnodor.suregna.framework.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.base.BaseVcFragment;
import com.velnodor.suregna.framework.ui.activity.BaseResultDetailActivity;
import com.velnodor.suregna.framework.ui.activity.LhTestResultActivity;
import com.velnodor.suregna.framework.ui.adapter.LhTestResultListAdapter;

public class LhListResultFragment extends BaseVcFragment implements LhTestResultListAdapter.OnItemClickListener {
    private RecyclerView resultList;
    private LhTestResultListAdapter testResultListAdapter;
    private LhTestResultActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException under any other host activity.
        activity = (LhTestResultActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    protected void initView(View view) {
        resultList = view.findViewById(R.id.resultList);
        resultList.setLayoutManager(new LinearLayoutManager(getActivity()));
        testResultListAdapter = new LhTestResultListAdapter();
        resultList.setAdapter(testResultListAdapter);
        testResultListAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list follows the activity's current data, including any
        // in-place reordering by the chart fragment.
        testResultListAdapter.setList(TestDataResultUtil.getAvailableData(activity.getDataResultList()));
    }

    @Override
    public void onItemClick(int position, TestDataResult item) {
        Bundle bundle = new Bundle();
        // The detail screen must read the result back under the same "result" key.
        bundle.putSerializable("result", item);
        activity.gotoNextActivity(getClass().getName(), BaseResultDetailActivity.class.getName(), bundle);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_lh_list_result_2_6_0;
    }

    @Override
    public void onItemDelete(int position, TestDataResult item) {

    }

}
