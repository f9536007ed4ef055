/*
 * Shows the graphs tab: a date-range label, a GraphCanvas and a color-coded legend, all driven by
 * settings in Global. updateUi runs on every onResume, so changes made in CustomizeGraphsActivity,
 * which the customize button opens, appear when this screen comes back. Each run rebuilds the
 * label and the legend and asks the canvas to redraw.
 */
package myservice.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.utilities.GraphCanvas;

public class ReportsGraphsActivity extends Activity 
{
	private TextView range;
	private Button customizeButton;
	private GraphCanvas canvas;
	private TextView legend;
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.reports_graphs);
		
		range = (TextView) findViewById(R.id.rangeLabel);
		customizeButton = (Button) findViewById(R.id.customizeButton);
		canvas = (GraphCanvas) findViewById(R.id.canvas);
		legend = (TextView) findViewById(R.id.legendText);
		
		customizeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(),CustomizeGraphsActivity.class);
				startActivity(intent);
			}
		});	
	}

	
	public void onResume()
	{
		super.onResume();
		updateUi();
	}

	
	private void updateUi()
	{
		// date range
		range.setText(Global.monthNames[Global.fromMonth] + " "  + Global.fromYear + " - " + 
		              Global.monthNames[Global.toMonth] + " " + Global.toYear);
		
		// legend
		SpannableStringBuilder builder = new SpannableStringBuilder("");

		// Each enabled series adds its label in a fixed opaque ARGB color, in this order; series
		// that are switched off leave no gap.
		if (Global.showTotalTimeGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_total_time),0xFFFFFF00); }
		if (Global.showMinistryTimeGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_ministry_time),0xFFFF7F27); }
		if (Global.showCreditTimeGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_credit_time),0xFF3F48CC); }
		if (Global.showPlacementsGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_placements),0xFFFF7FED); }
		if (Global.showVideoShowingsGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_video_showings),0xFFC2FF3F); }
		if (Global.showReturnCallsGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_return_calls),0xFFB97A57); }
		if (Global.showBibleStudentsGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_bible_students),0xFFFF0000); }
		if (Global.showMagazinesGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_magazines),0xFF00A2E8); }
		if (Global.showBooksGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_books),0xFF22B14C); }
		if (Global.showBrochuresGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_brochures),0xFFA349A4); }
		if (Global.showTractsGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_tracts),0xFFC3C3C3); }
		if (Global.showVideosGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_videos),0xFFC8BFE7); }
		if (Global.showDistanceGraph) { appendColoredText(builder,Global.res.getString(R.string.label_graph_distance),0xFFFF7F7F); }

		legend.setText(builder);
		
		// invalidate schedules a redraw, so the canvas is drawn again after the settings may have
		// changed.
		canvas.invalidate();
	}


	/**
	 * Colors only the appended label's own characters. Example: with an empty builder, a
	 * five-letter label spans 0 to 5; the next call first adds two spaces and starts at 7, so a
	 * six-letter label is colored from 7 to 13 and the separator stays uncolored.
	 */
	private static void appendColoredText(SpannableStringBuilder builder, String text, int color) 
	{
		// Empty labels are skipped so they add no stray separator.
		if (text.length() == 0) { return; }
		
		if (builder.length() > 0) { builder.append("  "); }

		int start = builder.length();
		builder.append(text);
		
		builder.setSpan(new ForegroundColorSpan(color),start,builder.length(),0);
	}
}
