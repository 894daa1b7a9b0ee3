/*
 * Turns lists of test results into report charts and places chart and list views into a
 * RelativeLayout. Each chart method copies results into parallel x-index and value arrays plus a
 * timestamp list, then hands them to a chart class. The test type name picks both the chart class
 * and the layout of the arrays. The Context and Activity given to the constructor are shared by
 * inflation and by every achartengine view built here. LineChart views come from the Culab chart
 * wrappers, and GraphicalView views come from the per-type chart classes.
 */
package com.velnodor.suregna.process.testmain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.velnodor.suregna.R;
import com.velnodor.suregna.chart.CulabChart;
import com.velnodor.suregna.chart.CulabMilkChart;
import com.velnodor.suregna.chart.EggQualityChart;
import com.velnodor.suregna.chart.EmbryoChart;
import com.velnodor.suregna.chart.LayeggChart;
import com.velnodor.suregna.chart.ManFSHChart;
import com.velnodor.suregna.chart.MilkChart;
import com.velnodor.suregna.chart.PregnantChart;
import com.velnodor.suregna.chart.SpermChart;
import com.velnodor.suregna.db.entity.BaseTestType;
import com.velnodor.suregna.db.entity.TestDataResult;
import com.velnodor.suregna.db.entity.TestDataResultMilk;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;

public class StageReportService {

	private Context context;
	private Activity act;

	/**
	 * Both references are kept for the life of the service, and every getXYChartView call receives
	 * the same pair.
	 */
	public StageReportService(Context t, Activity a) {
		context = t;
		act = a;
	}

	public View getHeadView(BaseTestType baseTestType) {

		// Inflated with a null root, so the view has no layout params until a caller adds it to a
		// parent.
		View head = View.inflate(context, R.layout.activity_test_item, null);

		return head;
	}

	public void createResultRelativeLayoutList(RelativeLayout parent, ListView listResult) {


		RelativeLayout.LayoutParams listResultLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both rules point at the sibling with id 1, so the list is placed below that view with
		// its left edge aligned to it; the parent is expected to hold that view already.
		listResultLayout.addRule(RelativeLayout.BELOW, 1);
		listResultLayout.addRule(RelativeLayout.ALIGN_LEFT, 1);

		parent.addView(listResult, listResultLayout);

	}

    /**
     * 牛奶检测报告 奶质的柱状图
     * @param TestDataResultMilk
     * @param testType
     * @return
     */
    public LineChart getMPChartViewForMilk(List<TestDataResultMilk> TestDataResultMilk,String testType){
        CulabMilkChart barChart = new CulabMilkChart(TestDataResultMilk,testType,context);
        return barChart.getChart();
    }


    /**
     * 牛奶检测报告 奶质的折线图
     * @param testDataResultMilk
     * @param testtype
     * @return
     */
    public GraphicalView getChartViewForMilk(List<TestDataResultMilk> testDataResultMilk,String testtype){
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> value = new ArrayList<double[]>();

        List<Timestamp> timeList = new ArrayList<Timestamp>();
        int i = 0;
        // Arrays are sized to the list, so an empty list gives zero-length series and an empty
        // time list.
        double[] xFshTrace = new double[testDataResultMilk.size()];
        double[] yFshTrace = new double[testDataResultMilk.size()];

        for (TestDataResultMilk testData : testDataResultMilk) {

            Timestamp testTime = testData.getTestTime();

            // The array index is read before ++i runs, so each point goes into slot i and gets the
            // 1-based value i+1; for three results x is {1, 2, 3}, and the y value is written to
            // the same slot through i - 1.
            xFshTrace[i] = ++i;
            yFshTrace[i - 1] = testData.getValue();

            timeList.add(testTime);
        }
        x.add(xFshTrace);
        value.add(yFshTrace);

        MilkChart milkChart =  new MilkChart(x,value,timeList);
        // The constant sits on the left, so a null or unmatched testtype leaves the chart without
        // a y title or point title.
        if("sy_cal".equals(testtype)){
            milkChart.setyTitle("钙浓度值");
            milkChart.setPointTitle("钙");
        }else if("sy_protein".equals(testtype)){
            milkChart.setyTitle("蛋白质浓度值");
            milkChart.setPointTitle("蛋白质");
        }else if("sy_fat".equals(testtype)){
            milkChart.setyTitle("脂肪浓度值");
            milkChart.setPointTitle("脂肪");
        }
        return milkChart.getXYChartView(context,act);
    }

	public LineChart getMPChartView(List<TestDataResult> list,BaseTestType testType){
		CulabChart lineChart = new CulabChart(list,testType,context);
		return lineChart.getChart();
	}

	/**
	 * 对试纸的检测结果建立XYseries和XYChartBuilder, 返回报告的View
	 * 
	 * @param testDataResult
	 * @param testType
	 * @return
	 */
	public GraphicalView getChartView(List<TestDataResult> testDataResult, BaseTestType testType) {

		List<double[]> x = new ArrayList<double[]>();
		List<double[]> value = new ArrayList<double[]>();
		List<Timestamp> timeList = new ArrayList<Timestamp>();
		int i = 0;
		int j = 0;
		double[] xFshTrace = null;
		double[] yFshTrace = null;
		double[] yLhTrace = null;
		// egg_quality results come in pairs of one FSH and one LH reading, so each series gets
		// size/2 slots; with integer division, 5 results give 2 slots.
		if (testType.getTestTypeEnName().equals("egg_quality")) {
			xFshTrace = new double[testDataResult.size() / 2];
			yFshTrace = new double[testDataResult.size() / 2];
			yLhTrace = new double[testDataResult.size() / 2];
			// 一次检测返回2个结果
			for (TestDataResult testData : testDataResult) {
				// FSH results fill slots in the order they arrive. Every other result goes to the
				// LH array, also in arrival order, until that array is full.
				if("FSH".equals(testData.getReagentBaseReagent().getReagentEnName())){
					// The break ends the whole loop, so no result after this point is read, LH
					// results included.
					if(i >= testDataResult.size() / 2)
						break;
					yFshTrace[i] = testData.getValue();
					// Here y is written first with the old i and x then takes ++i, so both still
					// land in the same slot; only FSH times are recorded, which keeps timeList the
					// same length as the filled FSH points.
					xFshTrace[i] = ++i;
					timeList.add(testData.getTestTime());
				} else if (j < yLhTrace.length) {
					yLhTrace[j++] = testData.getValue();
				}
				
			}
		} else {
			xFshTrace = new double[testDataResult.size()];
			yFshTrace = new double[testDataResult.size()];
			for (TestDataResult testData : testDataResult) {
				Timestamp testTime = testData.getTestTime();
				xFshTrace[i] = ++i;
				yFshTrace[i - 1] = testData.getValue();
				timeList.add(testTime);
			}
		}
		// 输出检测报告的View
		if (testType.getTestTypeEnName().equals("male_fsh")) {
			x.add(xFshTrace);
			value.add(yFshTrace);
			ManFSHChart manFSHChart = new ManFSHChart(x, value, timeList);
			return manFSHChart.getXYChartView(context,act);
		} else if (testType.getTestTypeEnName().equals("sperm")) {
			x.add(xFshTrace);
			value.add(yFshTrace);
			SpermChart spermChart = new SpermChart(x, value, timeList);
			return spermChart.getXYChartView(context,act);
		} else if (testType.getTestTypeEnName().equals("egg_quality")) {
			// FSH and LH use the same x array, so the two lines match by index, and any LH slot
			// left unfilled keeps Java's default of 0.0.
			x.add(xFshTrace);
			x.add(xFshTrace);
			value.add(yFshTrace);
			value.add(yLhTrace);
			EggQualityChart eggQualityChart = new EggQualityChart(x, value,
					timeList);
			return eggQualityChart.getXYChartView(context,act);
		} else if (testType.getTestTypeEnName().equals("layegg")) {
			x.add(xFshTrace);
			value.add(yFshTrace);
			LayeggChart layeggChart = new LayeggChart(x, value, timeList);
			// The layegg chart gets fixed FSH and LH present time and present value settings on
			// top of the single series.
			layeggChart.setPresentTimeFSH(2.0);
			layeggChart.setPresentTimeLH(2.0);
			layeggChart.setPresentValueFSH(8.0);
			layeggChart.setPresentValueLH(9.0);
			return layeggChart.getXYChartView(context,act);
		} else if (testType.getTestTypeEnName().equals("pregnant")) {
			x.add(xFshTrace);
			value.add(yFshTrace);
			PregnantChart pregnantChart = new PregnantChart(x, value, timeList);
			return pregnantChart.getXYChartView(context,act);
		}else if (testType.getTestTypeEnName().equals("embryo")) {
			x.add(xFshTrace);
			value.add(yFshTrace);
			EmbryoChart embryoChart = new EmbryoChart(x, value, timeList);
			return embryoChart.getXYChartView(context,act);
		}
		// Any other test type name returns null, so callers must check before adding the view.
		return null;
	}

	public void createResultRelativeLayoutChart(RelativeLayout parent,
			LineChart mChartView) {

		// MATCH_PARENT in both directions lets the chart take the space the parent gives it below
		// the view with id 1.
		RelativeLayout.LayoutParams listLPs = new RelativeLayout.LayoutParams(
			 	RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		listLPs.addRule(RelativeLayout.BELOW, 1);
		listLPs.addRule(RelativeLayout.ALIGN_LEFT, 1);

		parent.addView(mChartView, listLPs);

	}

}
