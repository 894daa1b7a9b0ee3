/*
 * Lists TestDataResult rows for a RecyclerView and reports taps and deletes to an
 * OnItemClickListener. setList swaps the data and refreshes everything. Each holder binds its
 * result in setData. Missed tests get a "-" value and a plain label. Other results get a formatted
 * value and server-supplied hex colors with default fallbacks. They also get an optional rate
 * badge and the short title of their paper.
 */
package com.velnodor.suregna.framework.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.utils.LhTestDataMissUtil;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class LhTestResultListAdapter extends RecyclerView.Adapter<LhTestResultListAdapter.TestResultHolder>{

    /**
     * Starts empty; setList may replace it with null, which getItemCount turns into zero rows.
     */
    private List<TestDataResult> list = new ArrayList<>();

    private LhTestResultListAdapter.OnItemClickListener onItemClickListener;

    public LhTestResultListAdapter.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(LhTestResultListAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<TestDataResult> getList() {
        return list;
    }

    /**
     * Stores the caller's list itself and redraws every row, since no finer change notification is
     * sent.
     */
    public void setList(List<TestDataResult> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public TestResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test_result_hcg_2_6_0, parent, false);
        return new TestResultHolder(view);
    }

    @Override
    public void onBindViewHolder(LhTestResultListAdapter.TestResultHolder holder, int position) {
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Receives the adapter position at click time together with the result last bound to that
     * holder.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, TestDataResult dataResult);
        void onItemDelete(int position, TestDataResult dataResult);
    }

    class TestResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textSuggest;
        private TextView textValue;
        private TextView textTime;
        private TextView textDilution;
        private Button btnDelete;
        private LinearLayout layout;
        private TextView textPaper;


        /**
         * Kept so onClick can report the result this holder is currently showing.
         */
        private TestDataResult testDataResult;

        public TestResultHolder(View itemView) {
            super(itemView);
            textSuggest = itemView.findViewById(R.id.textSuggest);
            textValue = itemView.findViewById(R.id.testValue);
            textTime = itemView.findViewById(R.id.executeTime);
            textDilution = itemView.findViewById(R.id.textDilution);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            layout = itemView.findViewById(R.id.resultLayout);
            textPaper = itemView.findViewById(R.id.textPaper);

            // Both the row and the delete button share this holder as listener, and onClick tells
            // them apart by view identity.
            btnDelete.setOnClickListener(this);
            layout.setOnClickListener(this);

        }

        public void setData(TestDataResult testDataResult) {
            this.testDataResult = testDataResult;

            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime(), "MM-dd HH:mm"));

            // A result is a missed test when its server code equals either miss code. The label
            // color, background and dilution badge are all reset because a recycled holder may
            // still carry another result's styling.
            if (testDataResult.getServerCode().intValue() == LhTestDataMissUtil.missCode || testDataResult.getServerCode().intValue() == LhTestDataMissUtil.missCode2) {
                textValue.setText("-");
                textPaper.setText(" ");
                textSuggest.setBackgroundColor(Color.TRANSPARENT);
                textSuggest.setTextColor(0xff000000);
                textSuggest.setText("漏测");
                textDilution.setVisibility(View.GONE);
            } else {
                // Overflow is checked first, so an overflowing result with code 158 still shows
                // the formatted value plus "+", for example "25+". Only a non-overflowing code 158
                // shows "<2".
                textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue()));
                if (testDataResult.isOverflow()){
                    textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue())+"+");
                } else if (testDataResult.getServerCode().intValue() == 158){
                    textValue.setText("<2");
                }

                String serverColor = testDataResult.getResultTextColor();
                String frontColor = testDataResult.getResultTextBackGround();
                int textColor = 0xffffffff;
                int backColor = 0xff737373;
                // Colors arrive as hex text parsed base 16: "FF0000" gives 0xFF0000. Text that
                // fails to parse, including an eight-digit value above Integer.MAX_VALUE such as
                // "80FF0000", keeps the default white text or grey 0x737373 background.
                if (serverColor != null) {
                    try {
                        textColor  = Integer.valueOf(serverColor, 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (frontColor != null) {
                    try {
                        backColor  = Integer.valueOf(frontColor, 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String resultText = testDataResult.getResultText();
                if (resultText != null && !resultText.isEmpty()){
                    textSuggest.setText(resultText);
                } else {
                    textSuggest.setText(R.string.device_found_none_text2);
                }
                // OR-ing with 0xff000000 forces full opacity, so 0xFF0000 is drawn as opaque
                // 0xFFFF0000 red.
                textSuggest.setTextColor(0xff000000 | textColor);
                textSuggest.setBackground(DrawableUtil.getShapeDrawable(0xff000000 | backColor));


                String resultTextRate = testDataResult.getResultRateText();
                String textColorRate = testDataResult.getResultTextRateColor();
                String backgroundColor = testDataResult.getResultTextRateBackGround();
                int textColorRateInt = 0xffffffff;
                int backgroundColorInt = 0xff737373;


                // The rate text is first transformed by ToolUtil.getResultSuggest, and the
                // visibility check below tests the transformed value.
                resultTextRate = ToolUtil.getResultSuggest(resultTextRate);

                if (textColorRate != null) {
                    try {
                        textColorRateInt  = Integer.valueOf(textColorRate, 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (backgroundColor != null) {
                    try {
                        backgroundColorInt  = Integer.valueOf(backgroundColor, 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The badge is hidden when the transformed text is null or empty, and shown
                // otherwise.
                if (resultTextRate == null || resultTextRate.isEmpty()) {
                    textDilution.setVisibility(View.GONE);
                } else {
                    textDilution.setVisibility(View.VISIBLE);
                }
                textDilution.setText(resultTextRate != null ? resultTextRate : "");
                textDilution.setTextColor(0xff000000 | textColorRateInt);
                textDilution.setBackground(DrawableUtil.getShapeDrawable(0xff000000 | backgroundColorInt));


                // Looked up by paper code on each bind; an unknown code leaves the paper text
                // blank.
                PaperResponse paper = BaseApplication.getPaper(testDataResult.getPaperCode());
                textPaper.setText(paper != null ? paper.getShortTitle() : "");
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time, so it reflects the current position even
            // if rows moved after this holder was bound.
            if (view == layout) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(getAdapterPosition(), testDataResult);
                }
            } else if (view == btnDelete) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemDelete(getAdapterPosition(), testDataResult);
                }
            }
        }
    }
}
