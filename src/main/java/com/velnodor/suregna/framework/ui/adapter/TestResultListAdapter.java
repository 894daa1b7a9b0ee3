/*
 * Lists test records, one TestDataResult per row, in the same row layout as the LH list. setData
 * fills in the time, the value, a result label colored from hex strings on the record, a dilution
 * label derived from diluteMethod and isDiluted, and the paper's short title. Records with server
 * code 99 or 88 get fixed placeholders instead. Taps on the row or the delete button go to the
 * single OnItemClickListener with the position and the record.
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
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

/**检测结果列表适配器*/
public class TestResultListAdapter extends RecyclerView.Adapter<TestResultListAdapter.TestResultHolder> {

    private List<TestDataResult> list = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<TestDataResult> getList() {
        return list;
    }

    /**
     * Keeps the caller's list itself and rebinds every row; a null list shows nothing, because
     * getItemCount returns 0.
     */
    public void setList(List<TestDataResult> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public TestResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test_result_hcg_2_6_0, parent, false);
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

    class TestResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textSuggest;
        private TextView textValue;
        private TextView textTime;
        private TextView textDilution;
        private Button btnDelete;
        private LinearLayout layout;

        private TextView textPaper;

        private TestDataResult testDataResult;

        public TestResultHolder(View itemView) {
            super(itemView);
            textSuggest = (TextView) itemView.findViewById(R.id.textSuggest);
            textValue = (TextView) itemView.findViewById(R.id.testValue);
            textTime = (TextView) itemView.findViewById(R.id.executeTime);
            textDilution = (TextView) itemView.findViewById(R.id.textDilution);
            btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
            layout = (LinearLayout) itemView.findViewById(R.id.resultLayout);

            textPaper = (TextView) itemView.findViewById(R.id.textPaper);

            btnDelete.setOnClickListener(this);
            layout.setOnClickListener(this);
        }

        public void setData(TestDataResult testDataResult) {
            this.testDataResult = testDataResult;

            // getServerCode must not be null. Codes 99 and 88 show fixed placeholders and a
            // transparent label background, then return before the value, color, dilution and
            // paper steps; the paper label on this path is a fixed literal, not a lookup.
            if(testDataResult.getServerCode().intValue() == 99 || testDataResult.getServerCode().intValue() == 88) {
                textTime.setText(TimeUtil.getTime(testDataResult.getTestTime(), "MM-dd HH:mm"));
                textValue.setText("-");
                textDilution.setText("-");
                textPaper.setText("佳测卡型");
                textSuggest.setText("漏测");
                textSuggest.setBackgroundColor(Color.TRANSPARENT);
                textSuggest.setTextColor(Color.BLACK);
                return;
            }
            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime(), "MM-dd HH:mm"));
            textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue()));
            // Overflow appends "+" to the formatted value; otherwise a value at or below zero
            // shows "-", so 0.0f and negative readings show no number.
            if(testDataResult.isOverflow()) {
                textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue()) + "+");
            }else if(testDataResult.getValue() <= 0.0f) {
                textValue.setText("-");
            }
            String testTextTint = testDataResult.getResultTextColor();
            String testTextBackground = testDataResult.getResultTextBackGround();
            // Hex strings without a leading #; a null or unparsable string, including an 8-digit
            // one of 80000000 or more, which overflows int, keeps the default.
            int testTextTint1=0xffffff;
            if(testTextTint != null) {
                try {
                    testTextTint1 = Integer.valueOf(testTextTint, 16);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            int testTextBackground1=0xff737373;
            if(testTextBackground != null) {
                try {
                    testTextBackground1 = Integer.valueOf(testTextBackground, 16);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }

            String resultText = testDataResult.getResultText();
            if(resultText!= null && !resultText.isEmpty()) {
                textSuggest.setText(resultText);
            }else {
                textSuggest.setText(R.string.device_found_none_text2);
            }
            // OR-ing with 0xff000000 makes each color opaque, so a parsed "00AA00" becomes
            // 0xFF00AA00.
            textSuggest.setTextColor(testTextTint1|0xff000000);
            textSuggest.setBackground(DrawableUtil.getShapeDrawable(testTextBackground1|0xff000000));

            // Consulted only when diluteMethod is null or -1.
            boolean diluted = testDataResult.isDiluted();

            Integer  diluteMethod = testDataResult.getDiluteMethod();

            // 1 to 99 shows the number in blue. Above 100 shows the excess over 100, e.g. 105
            // shows "5". 0 shows text_5 in green, and -1 defers to isDiluted. 100 and values below
            // -1 show "-" in black.
            if(diluteMethod != null) {
                StringBuilder text = new StringBuilder();
                if(diluteMethod >= 1 && diluteMethod < 100) {
                    text.append(diluteMethod);
                    textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_blue));
                    textDilution.setText(text.toString());
                }else if(diluteMethod > 100) {
                    int distance = (diluteMethod - 100);
                    // text is still empty at this point, so the label is just the distance.
                    text = new StringBuilder(text + "" + distance);
                    textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_blue));
                    textDilution.setText(text.toString());
                }else if(diluteMethod == 0) {
                    textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_green));
                    textDilution.setText(R.string.test_diluteMethod_text_5);
                }else if(diluteMethod == -1) {
                    if(diluted) {
                        textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_red));
                        textDilution.setText(R.string.test_diluteMethod_text_6);
                    }else {
                        textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_green));
                        textDilution.setText(R.string.test_diluteMethod_text_5);
                    }
                }else {
                    textDilution.setTextColor(Color.BLACK);
                    textDilution.setText("-");
                }
            }else {
                // A null diluteMethod falls back to the same choice as -1: red text_6 when
                // diluted, green text_5 otherwise.
                if(diluted) {
                    textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_red));
                    textDilution.setText(R.string.test_diluteMethod_text_6);
                }else {
                    textDilution.setTextColor(itemView.getResources().getColor(R.color.hcg_green));
                    textDilution.setText(R.string.test_diluteMethod_text_5);
                }
            }

            //paper
            PaperResponse paper = BaseApplication.getPaper(testDataResult.getPaperCode());
            // A paper code that BaseApplication doesn't know gives an empty title, which also
            // clears a recycled row's old title.
            String paperTitle = paper != null ? paper.getShortTitle() : "";
            textPaper.setText(paperTitle);

        }

        @Override
        public void onClick(View v) {
            // Both taps arrive here and are told apart by view identity; the position is read at
            // tap time and can be NO_POSITION (-1) while a data change is pending.
            if(v == layout) {
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(getAdapterPosition(), testDataResult);
                }
            }else if(v == btnDelete) {
                if(onItemClickListener != null) {
                    onItemClickListener.onItemDelete(getAdapterPosition(), testDataResult);
                }
            }
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position, TestDataResult data);
        void onItemDelete(int position, TestDataResult data);
    }
}
