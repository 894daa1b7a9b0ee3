/*
 * Shows a list of LH test records in a RecyclerView whose items are LhListItem wrappers, each
 * carrying a type and a payload. getItemViewType reads the item's type. onCreateViewHolder
 * inflates a result row for TYPE_RESULT and a header row for any other type, and onBindViewHolder
 * hands the whole item to that holder's setData. Result rows turn the TestDataResult into value,
 * time, colored result and dilution labels and a paper title, and they report row or delete-button
 * taps to the single OnItemClickListener. The list is held by reference, and every change ends in
 * notifyDataSetChanged, so all rows rebind.
 */
package com.velnodor.suregna.framework.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selledor.service.api.home.bean.PaperResponse;
import com.selledor.service.utils.BaseUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.framework.bean.LHResultItemType;
import com.velnodor.suregna.framework.bean.LhListItem;
import com.velnodor.suregna.framework.utils.LhTestDataMissUtil;
import com.velnodor.suregna.framework.utils.TimeUtil;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**LH检测结果列表适配器*/
public class LhTestResultListAdapter2 extends RecyclerView.Adapter<LhTestResultListAdapter2.ViewHolder> {

    /**
     * May become null through setList. getItemCount, getItemViewType, removeItems and addItems
     * guard against that, and binding only runs for positions that getItemCount reported.
     */
    private List<LhListItem> list = new ArrayList<>();

    /**
     * Read at tap time, not at bind time, so it can be set after rows are shown; while it is null,
     * taps do nothing.
     */
    private OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<LhListItem> getList() {
        return list;
    }

    /**
     * Keeps the caller's list itself, so removeItems and addItems later modify the caller's list
     * as well.
     */
    public void setList(List<LhListItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than TYPE_RESULT, including the -1 from getItemViewType, gets a header
        // row.
        if(viewType == LHResultItemType.TYPE_RESULT) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_test_result_hcg_2_6_0, parent, false);
            return new TestResultHolder(rootView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lh_list_miss_header, parent, false);
        return new TestMissHeaderHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns -1 only for a null or empty list, where RecyclerView asks for no positions
        // anyway.
        if(list == null || list.size() == 0)
            return -1;
        LhListItem item = list.get(position);
        return item.type;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LhListItem item = list.get(position);
        int viewType = item.type;
        // setData is abstract, so the holder chosen in onCreateViewHolder decides how the payload
        // is read; a payload that doesn't match its type fails with a ClassCastException there.
        holder.setData(list.get(position));
    }

    public void removeItems(List<LhListItem> deleteList) {
        if(list == null)
            return;
        // removeAll matches by equals and drops every equal element, so all duplicates of an entry
        // go; entries that are not in the list are ignored.
        list.removeAll(deleteList);
        notifyDataSetChanged();
    }

    public void addItems(int position, List<LhListItem> insertItems) {
        if(list == null)
            return;
        // position must lie between 0 and the list size, or addAll throws
        // IndexOutOfBoundsException.
        list.addAll(position, insertItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(list == null)
            return 0;
        return list.size();
    }

    /**
     * Shared base so the adapter can bind both row kinds through one setData; data keeps the item
     * bound last.
     */
    abstract class ViewHolder extends RecyclerView.ViewHolder {

        LhListItem data;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        abstract void setData(LhListItem data);
    }

    class TestResultHolder extends ViewHolder implements View.OnClickListener {

        private TextView textSuggest;
        private TextView textValue;
        private TextView textTime;
        private TextView textDilution;
        private Button btnDelete;
        private LinearLayout layout;

        private TextView textPaper;

        private TestDataResult testDataResult;

        @Override
        void setData(LhListItem data) {
            this.data = data;
            // Items of TYPE_RESULT must carry a TestDataResult, as the header holder's wrapped
            // children do.
            TestDataResult testDataResult = (TestDataResult)data.data;
            setData(testDataResult);

        }

        public TestResultHolder(View itemView) {
            super(itemView);
            textSuggest = (TextView) itemView.findViewById(R.id.textSuggest);
            textValue = (TextView) itemView.findViewById(R.id.testValue);
            textTime = (TextView) itemView.findViewById(R.id.executeTime);
            textDilution = (TextView) itemView.findViewById(R.id.textDilution);
            btnDelete = (Button) itemView.findViewById(R.id.btnDelete);
            layout = (LinearLayout) itemView.findViewById(R.id.resultLayout);

            textPaper = (TextView) itemView.findViewById(R.id.textPaper);

            // The holder handles both taps itself, and onClick tells them apart by view identity.
            btnDelete.setOnClickListener(this);
            layout.setOnClickListener(this);
        }

        public void setData(TestDataResult testDataResult) {
            this.testDataResult = testDataResult;
            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime(), "MM-dd HH:mm"));
            // getServerCode must not be null, since intValue is called on it. A record with either
            // miss code shows placeholders and hides the dilution label, then returns before the
            // value, color and paper steps.
            if(testDataResult.getServerCode().intValue() == LhTestDataMissUtil.missCode
                    || testDataResult.getServerCode().intValue() == LhTestDataMissUtil.missCode2 ) {
                textValue.setText("-");
                textPaper.setText(" ");
                textSuggest.setBackgroundColor(Color.TRANSPARENT);
                textSuggest.setTextColor(Color.BLACK);
                textSuggest.setText("漏测");
                textDilution.setVisibility(View.GONE);
                return;
            }
            textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue()));
            // Overflow takes priority over code 158: a formatted "50" with overflow set shows
            // "50+", and only without overflow does code 158 replace the value with "<2".
            if(testDataResult.isOverflow()) {
                textValue.setText(BaseUtil.formatTestValue(testDataResult.getValue()) + "+");
            }else if(testDataResult.getServerCode().intValue() == 158) {
                textValue.setText("<2");
            }
            String testTextTint = testDataResult.getResultTextColor();
            String testTextBackground = testDataResult.getResultTextBackGround();
            // Colors arrive as hex strings without a leading #. A parse failure keeps the default,
            // and so does an 8-digit string of 80000000 or more, because that exceeds
            // Integer.MAX_VALUE.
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
            // OR-ing in 0xff000000 forces full opacity, so the default 0xffffff becomes opaque
            // white and a parsed "FF0000" becomes 0xFFFF0000.
            textSuggest.setTextColor(testTextTint1|0xff000000);
            textSuggest.setBackground(DrawableUtil.getShapeDrawable(testTextBackground1|0xff000000));


            String resultSuggestText = testDataResult.getResultRateText();
            // dilution
            String testTextTint2 = testDataResult.getResultTextRateColor();
            String testTextBackground2 = testDataResult.getResultTextRateBackGround();
            // The rate text passes through ToolUtil.getResultSuggest before the empty check, so
            // the label's visibility follows the processed text.
            resultSuggestText = ToolUtil.getResultSuggest(resultSuggestText);

            int rateTextTint = 0xffffff;
            int rateTextBackground = 0xff737373;
            if(testTextTint2 != null) {
                try {
                    rateTextTint = Integer.valueOf(testTextTint2, 16);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if(testTextBackground2 != null) {
                try {
                    rateTextBackground = Integer.valueOf(testTextBackground2, 16);
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }


            if(resultSuggestText != null && !resultSuggestText.isEmpty()) {
                textDilution.setVisibility(View.VISIBLE);
            }else {
                textDilution.setVisibility(View.GONE);
            }
            // Null becomes an empty string, so a recycled row never keeps the previous item's
            // text.
            textDilution.setText(resultSuggestText == null ? "" : resultSuggestText);

            textDilution.setTextColor(rateTextTint|0xff000000);
            textDilution.setBackground(DrawableUtil.getShapeDrawable(rateTextBackground|0xff000000));

            //paper
            PaperResponse paper = BaseApplication.getPaper(testDataResult.getPaperCode());
            // A paper code that BaseApplication doesn't know gives an empty title instead of
            // leaving the old one.
            String paperTitle = paper != null ? paper.getShortTitle() : "";
            textPaper.setText(paperTitle);

        }

        @Override
        public void onClick(View v) {
            if(v == layout) {
                if(onItemClickListener != null) {
                    // The position is read at tap time; RecyclerView returns NO_POSITION (-1)
                    // while a data change is pending, so listeners should expect it.
                    onItemClickListener.onItemClick(getAdapterPosition(), testDataResult);
                }
            }else if(v == btnDelete) {
                if(onItemClickListener != null) {
                    onItemClickListener.onItemDelete(getAdapterPosition(), testDataResult);
                }
            }
        }
    }

    class TestMissHeaderHolder extends ViewHolder {

        ImageView btnExpand;
        boolean isExpand = false;

        List<LhListItem> child = new ArrayList<>();

        public TestMissHeaderHolder(View itemView) {
            super(itemView);
        }

        @Override
        void setData(LhListItem data) {
            this.data = data;
            List<TestDataResult> testDataResults = (List<TestDataResult>) data.data;
            // Cleared first so that rebinding a recycled header doesn't append the old children.
            // Each result is wrapped as a TYPE_RESULT item, the shape TestResultHolder expects; a
            // payload that is not a list of TestDataResult fails with a ClassCastException in the
            // loop.
            child.clear();
            for(TestDataResult testDataResult : testDataResults) {
                LhListItem item = new LhListItem();
                item.type = LHResultItemType.TYPE_RESULT;
                item.data = testDataResult;
                child.add(item);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, TestDataResult data);
        void onItemDelete(int position, TestDataResult data);
    }
}
