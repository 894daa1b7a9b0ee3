/*
 * Binds a list of TestDataResult records to a RecyclerView, one row per result showing the
 * formatted value, the test time, a coloured result label and a dilution label. The adapter keeps
 * the list reference it is given, and a null list gives zero rows. Each bind calls Holder.setData.
 * setData parses the result's foreground and background colours from hex strings, falls back to
 * defaults when they are missing or fail to parse, and forces both to full opacity. It then maps
 * the dilution fields to a text and colour.
 */
package com.velnodor.suregna.culab.activity;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.culab.util.TestDataResultUtil;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.util.DrawableUtil;
import com.velnodor.suregna.util.ToolUtil;
import com.bramefen.generalutil.TimeUtil;

import java.util.List;

public class ListResultAdapter2 extends RecyclerView.Adapter<ListResultAdapter2.Holder>
{
    /**
     * Held by reference, so later changes by the owner are read on the next count or bind.
     */
    private List<TestDataResult> list;
    
    public ListResultAdapter2(List<TestDataResult> list)
    {
        this.list = list;
    }
    
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
    {
        // Inflated without a parent, so the inflater does not apply the item root's layout
        // attributes.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hcg_result_list2, null);
        return new Holder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i)
    {
        // Relies on getItemCount having matched this list, so i is always a valid index.
        holder.setData(list.get(i));
    }
    
    @Override
    public int getItemCount()
    {
        return list == null ? 0 : list.size();
    }
    
    class Holder extends RecyclerView.ViewHolder
    {
        private TextView textValue;
        private TextView   textTime;
        private TextView   textResult;
        private TextView textDilution;
        
        public Holder(@NonNull View view)
        {
            super(view);
            textTime = view.findViewById(R.id.textTime);
            textValue = view.findViewById(R.id.textValue);
            textResult= view.findViewById(R.id.textResult);
            textDilution=view.findViewById(R.id.textDilution);
        }
        
        /**
         * Every view is written on each call, because a recycled holder would otherwise keep the
         * previous row's text and colours.
         */
        public void setData(TestDataResult testDataResult)
        {
            String value = TestDataResultUtil.getValueString(testDataResult.getOriginalValue());
            textValue.setText(value);
            String time = TimeUtil.getTime(testDataResult.getTestTime().getTime());
            textTime.setText(time);
            String resultTextBackGround = testDataResult.getResultTextBackGround();
            String resultTextColor = testDataResult.getResultTextColor();
            boolean diluted = testDataResult.isDiluted();
            Integer diluteMethod = testDataResult.getDiluteMethod();
            
            // The foreground default has no alpha byte and only becomes opaque white once alpha is
            // forced below.
            int foreColor = 0xffffff;
            int backColor = 0xff737373;
            if(resultTextColor != null)
            {
                try
                {
                    // Parses bare hex digits, e.g. "CE1426" gives 0xCE1426; a leading '#' or a
                    // value above 0x7FFFFFFF throws, and the default is kept.
                    foreColor = Integer.valueOf(resultTextColor, 16);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            if(resultTextBackGround != null)
            {
                try
                {
                    backColor = Integer.valueOf(resultTextBackGround, 16);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    // Restores the grey default after a parse failure.
                    backColor = 0xff737373;
                }
            }
            String resultSug = ToolUtil.getResultSuggest(testDataResult.getResultText());
            // A null or empty suggestion shows the fixed placeholder text instead of an empty
            // label.
            if(resultSug == null || resultSug.isEmpty()){
                textResult.setText("未知");
            } else {
                textResult.setText(resultSug);
            }
            // The defaults are forced too: 0xffffff becomes 0xFFFFFFFF.
            foreColor = foreColor | 0xff000000;//根据本地显示结果颜色字符串去掉前两位设置文字颜色(如：#CE1426——#FF CE1426)，设置公式(ox字符串#十六进制字符串(不包括前两位透明值))
            backColor = backColor | 0xff000000;//根据本地显示结果颜色字符串去掉前两位设置结果颜色(如：#CE1426——#FF CE1426)，设置公式（0x字符串#十六进制字符串（不包括前两位透明值））
            textResult.setTextColor(foreColor);//设置文字颜色
            textResult.setBackground(DrawableUtil.getShapeDrawable(backColor));//设置结果背景颜色
            // Resetting first means any dilution method not matched below leaves an empty label on
            // white, not a recycled row's text.
            textDilution.setBackgroundColor(Color.WHITE);
            textDilution.setText(null);
            // Without a method code, the boolean flag alone decides between one tube and
            // undiluted.
            if(diluteMethod==null){
                if(diluted){
                    textDilution.setTextColor(Color.RED);
                    textDilution.setText("1管稀释");
                }else{
                    textDilution.setTextColor(Color.GREEN);
                    textDilution.setText("未稀释");
                }
            }else{
                // Codes 1 to 99 are a tube count, e.g. 3 shows "3管稀释".
                if(diluteMethod>=1&&diluteMethod<100){
                    String tips=diluteMethod+"管稀释";
                    textDilution.setTextColor(Color.BLUE);
                    textDilution.setText(tips);
                }else if(diluteMethod>100){
                    String tips=(diluteMethod%100)+"滴稀释";
                    textDilution.setTextColor(Color.BLUE);
                    textDilution.setText(tips);
                }else if(diluteMethod==0){
                    textDilution.setTextColor(Color.GREEN);
                    textDilution.setText("未稀释");
                }else{
                    // -1 falls back to the boolean flag, like a null code; exactly 100 and other
                    // negatives leave the label empty.
                    if(diluteMethod==-1){
                        if(diluted){
                            textDilution.setTextColor(Color.RED);
                            textDilution.setText("1管稀释");
                        }else{
                            textDilution.setTextColor(Color.GREEN);
                            textDilution.setText("未稀释");
                        }
                    }
                }
            }
            
        }
    }
    
    
    /**
     * Callback contract for deleting a row's result, which receives the TestDataResult.
     */
    public interface ClickListener
    {
        void onItemDelete(TestDataResult o);
    }
}
