/*
 * Hosts the reports screen as three tabs, Month, Year and Graphs, each backed by its own activity
 * that is launched through a tab intent. onCreate reads an optional month and year from the
 * launching intent, sets up the TabHost and then adds the tabs. setupTab picks the activity by
 * comparing the tab label with the localized strings, and only the Month tab receives the month
 * and year.
 */
package myservice.android.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;

/**
 * 
 * Main Reports activity which serves as a container for the
 * 3 Tab activities (Month, Year, Graphs).
 * 
 */

public class ReportsActivity extends TabActivity 
{
	private TextView windowTitle;
	private TabHost mTabHost;
	private int selectedMonth;
	private int selectedYear;
	
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// The custom title feature must be requested before setContentView, and its layout is set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tab_host);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
		
		// inherit reporting month/year from the calling activity, if has been given
		Bundle extras = getIntent().getExtras();
		// Without extras both values stay 0 and are still passed to the Month tab.
		if (extras != null)
		{
			selectedMonth = extras.getInt("month");
			selectedYear = extras.getInt("year");
		} 

		windowTitle = (TextView) findViewById(R.id.titleText);

		setupTabHost();
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		// 3 Tabs
		setupTab(new TextView(this), Global.res.getString(R.string.tab_month));
		setupTab(new TextView(this), Global.res.getString(R.string.tab_year));
		setupTab(new TextView(this), Global.res.getString(R.string.tab_graphs));

		windowTitle.setText(Global.res.getString(R.string.title_reports));
	}

	
	private void setupTabHost() 
	{
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any tab is added, because this TabHost is looked up by id.
		mTabHost.setup();
	}


	private void setupTab(final View view, final String tag) 
	{
		View tabview = createTabView(mTabHost.getContext(), tag);
		Intent intent;
		
		// setup the listed activity intents
		if (tag.equals(Global.res.getString(R.string.tab_month)))
		{
			intent = new Intent().setClass(this,ReportsMonthActivity.class);
			// inherit reporting month/year
			intent.putExtra("month",selectedMonth);
			intent.putExtra("year",selectedYear);
		}

		else if (tag.equals(Global.res.getString(R.string.tab_year)))
		{
			intent = new Intent().setClass(this,ReportsYearActivity.class);
		}
		
		else
		{
			// Any label other than Month or Year falls through to the graphs activity.
			intent = new Intent().setClass(this,ReportsGraphsActivity.class);
		}
	
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(spec);
	}

	
	private static View createTabView(final Context context, final String text) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
}
