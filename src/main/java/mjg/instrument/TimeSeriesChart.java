/*
 * Builds a JFreeChart time-series chart over one series keyed by minute and capped at 50 points,
 * then wraps it in a ChartPanel. Points are added through getSeries, and getChartPanel supplies
 * the component to place in a layout.
 */
package mjg.instrument;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.RectangleInsets;

/////////////////////////////////////////////////////////////////////////////////

public class TimeSeriesChart {
	/**
	 * Each instance names its series "Rate"; the chart title carries the given name, and with the
	 * legend turned off the series name is never shown.
	 */
	public TimeSeries     series = new TimeSeries("Rate", Minute.class);
	public ChartPanel chartPanel;

	public TimeSeriesChart(String chartName) {
	    
		// When a 51st point arrives the oldest is dropped, so at one point per minute the chart
		// shows about 50 minutes.
		this.series.setMaximumItemCount(50);

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		dataset.addSeries(this.series);
		// The arguments are the title, no axis labels, no legend, tooltips on and no URLs.
		JFreeChart chart              = ChartFactory.createTimeSeriesChart(chartName, null, null, dataset, false, true, false);
		
		chart.setBackgroundPaint(Color.white);
		XYPlot plot = (XYPlot)chart.getPlot();
		plot.setBackgroundPaint(Color.lightGray);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairVisible(true);
		 
        XYItemRenderer r = plot.getRenderer();
        if (r instanceof XYLineAndShapeRenderer) {
            XYLineAndShapeRenderer lr = (XYLineAndShapeRenderer) r;
            lr.setBaseShapesVisible(true);
            lr.setBaseShapesFilled(true);
        }
 
        // Fixing the range turns off auto-ranging, so values above 20 or below 0 fall outside the
        // plotted area.
        plot.getRangeAxis().setRange(new Range(0.0,20.0));
        plot.getRangeAxis().setTickLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14));
        plot.getDomainAxis().setTickLabelFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 14));
		
        chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new java.awt.Dimension(700,120));
		// Mouse-drag zoom works on the time axis only.
		chartPanel.setMouseZoomable(true,false);
	}
	 
	public TimeSeries getSeries() { return this.series; }
	
	public ChartPanel getChartPanel() {
		return this.chartPanel;
	}
}

/////////////////////////////////////////////////////////////////////////////////
