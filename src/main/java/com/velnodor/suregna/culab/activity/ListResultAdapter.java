/*
 * Binds a list of test results to rows showing the time, the formatted original value, a coloured
 * result badge and a dilution label, each with a delete button. The adapter keeps the list
 * reference it was given and a single ClickListener, which is copied into each holder on bind.
 * Pressing delete reports that row's result to the listener.
 */
package com.velnodor.suregna.culab.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.util.List;

public class ListResultAdapter extends RecyclerView.Adapter<ListResultAdapter.Holder> {
    private List<TestDataResult> list;
    private ClickListener clickListener;

    /**
     * Keeps the list reference as given; a null list shows no rows.
     */
    public ListResultAdapter(List<TestDataResult> list) {
        this.list = list;
    }

    public ClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hcg_result_list, null);
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Set on every bind because holders are recycled, and the adapter's listener may have
        // changed since the holder was created.
        holder.setClickListener(clickListener);
        holder.setData(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list==null ? 0 : list.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        private TextView textTime;
        private TextView textValue;
        private TextView textResult;
        private TextView textDilution;
        private Button btnDelete;
        private ClickListener clickListener;

        public Holder(View view) {
            super(view);
            textTime = (TextView) view.findViewById(R.id.textTime);
            textValue = (TextView) view.findViewById(R.id.textValue);
            textResult = (TextView) view.findViewById(R.id.textResult);
            textDilution = (TextView) view.findViewById(R.id.textDilution);
            btnDelete = (Button) view.findViewById(R.id.btnDelete);
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setData(final TestDataResult testDataResult) {
            // A new listener per bind captures this row's result. The holder's listener is read at
            // click time, and a null one makes the press do nothing.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemDelete(testDataResult);
                    }
                }
            });
            textValue.setText(TestDataResultUtil.getValueString(testDataResult.getOriginalValue()));
            textTime.setText(TimeUtil.getTime(testDataResult.getTestTime().getTime()));
            String backColorString = testDataResult.getResultTextBackGround();
            String textColorString = testDataResult.getResultTextColor();
            boolean isDiluted = testDataResult.isDiluted();
            Integer diluteMethodType = testDataResult.getDiluteMethod();
            //初始化结果颜色和背景色及文字
            int textColor = 0xffffff;
            int backColor = 0xff737373;
            if (textColorString != null) {
                try {
                    textColor = Integer.valueOf(textColorString, 16);
                } catch (Exception e) {
                    textColor = 0xffffff;
                    e.printStackTrace();
                }
            }
            if (backColorString != null) {
                try {
                    backColor = Integer.valueOf(backColorString, 16);
                } catch (Exception e) {
                    backColor = 0xff737373;
                    e.printStackTrace();
                }
            }
            // Falls back to a fixed unknown text when the suggestion is null or empty.
            String resultText = ToolUtil.getResultSuggest(testDataResult.getResultText());
            if (resultText != null && !resultText.isEmpty()) {
                textResult.setText(resultText);
            } else {
                textResult.setText("未知");
            }
            // The alpha byte is forced to ff, so a six-digit colour such as ff0000 becomes opaque
            // red 0xffff0000, and the white default stays visible.
            textResult.setTextColor(textColor | 0xff000000);
            textResult.setBackground(DrawableUtil.getShapeDrawable(backColor | 0xff000000));
            // Reset before the branches so a recycled row does not keep a previous row's dilution.
            // Codes that match no branch below, such as 100 or anything below -1, leave the label
            // empty.
            textDilution.setBackgroundColor(Color.WHITE);
            textDilution.setText(null);

            // diluteMethod codes: 1 to 99 is that many tubes, and above 100 keeps the last two
            // digits as drops, so 103 gives 3滴稀释 and 215 gives 15. 0 means undiluted, and -1 or
            // null falls back to the isDiluted flag, shown as one tube in red or undiluted in
            // green.
            if (diluteMethodType != null) {
                if (diluteMethodType < 100 && diluteMethodType >= 1) {
                    String dilutedString = diluteMethodType + "管稀释";
                    textDilution.setTextColor(Color.BLUE);
                    textDilution.setText(dilutedString);      //管稀释
                } else if (diluteMethodType > 100) {
                    String dilutedString = diluteMethodType % 100 + "滴稀释";
                    textDilution.setTextColor(Color.BLUE);
                    textDilution.setText(dilutedString);                      //滴稀释
                } else if (diluteMethodType == 0) {
                    textDilution.setTextColor(Color.GREEN);
                    textDilution.setText("未稀释");
                } else if (diluteMethodType == -1) {
                    if (isDiluted) {
                        textDilution.setTextColor(Color.RED);
                        textDilution.setText("1管稀释");
                    } else {
                        textDilution.setTextColor(Color.GREEN);
                        textDilution.setText("未稀释");
                    }
                }
            } else {
                if (isDiluted) {
                    textDilution.setTextColor(Color.RED);
                    textDilution.setText("1管稀释");
                } else {
                    textDilution.setTextColor(Color.GREEN);
                    textDilution.setText("未稀释");
                }
            }
        }
    }

    /**
     * Implemented by the owner to handle a row's delete press.
     */
    public interface ClickListener {
        void onItemDelete(TestDataResult testDataResult);
    }
}
