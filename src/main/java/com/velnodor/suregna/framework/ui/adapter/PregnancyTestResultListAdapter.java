/*
 * Lists pregnancy test records, one TestDataResult per row, with the test time, a label chosen
 * from the server code and alternating row colors. Each row is bound through
 * TestResultHolder.setData, and the holder forwards delete-button taps, with the position and
 * record, to the shared OnItemClickListener.
 */
package com.velnodor.suregna.framework.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**孕检测结果列表适配器*/
public class PregnancyTestResultListAdapter extends RecyclerView.Adapter<PregnancyTestResultListAdapter.TestResultHolder> {

    private List<TestDataResult> list = new ArrayList<>();

    /**
     * Read at tap time, so it can be set after rows are shown; while it is null, taps do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public TestResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_pregnancy_record, parent, false);
        return new TestResultHolder(rootView);
    }

    @Override
    public void onBindViewHolder(TestResultHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        if(list == null)
            return 0;
        return list.size();
    }

    /**
     * Keeps the caller's list and rebinds every row; null is allowed and shows an empty list.
     */
    public void setList(List<TestDataResult> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    class TestResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textTime;
        private TextView textResult;
        private ImageButton btnDel;
        private ConstraintLayout layoutParent;

        private TestDataResult testDataResult;

        public TestResultHolder(View itemView) {
            super(itemView);
            textTime = itemView.findViewById(R.id.textTime);
            textResult = itemView.findViewById(R.id.textResult);
            btnDel = itemView.findViewById(R.id.btnDelete);
            layoutParent = itemView.findViewById(R.id.layoutParent);
            // Only the delete button gets a listener, so this adapter never calls onItemClick, and
            // taps elsewhere on the row do nothing.
            btnDel.setOnClickListener(this);
        }

        public void setData(TestDataResult testDataResult) {
            this.testDataResult = testDataResult;
            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime(), "yyyy-MM-dd HH:mm"));
            // getServerCode must not be null, or the equals calls below throw
            // NullPointerException.
            Integer serverCode = testDataResult.getServerCode();
            // equals with an int literal autoboxes it and compares values. Only codes 143, 141 and
            // 142 set a label; any other code clears the text.
            if(serverCode.equals(143))
                textResult.setText("阳性");
            else if(serverCode.equals(141))
                textResult.setText("阴性");
            else if(serverCode.equals(142))
                textResult.setText("意念灰");
            else
                textResult.setText("");
            // Stripes follow the position at bind time: row 0 gets pregnant, row 1 pregnant_down,
            // row 2 pregnant again.
            if(getAdapterPosition()%2 == 0) {
                layoutParent.setBackgroundResource(R.color.pregnant);
            }else {
                layoutParent.setBackgroundResource(R.color.pregnant_down);
            }
        }

        @Override
        public void onClick(View v) {
            if(onItemClickListener != null) {
                // The position is read at tap time and can be NO_POSITION (-1) while a data change
                // is pending.
                onItemClickListener.onItemDelete(getAdapterPosition(), testDataResult);
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position, TestDataResult data);
        void onItemDelete(int position, TestDataResult data);
    }
}
