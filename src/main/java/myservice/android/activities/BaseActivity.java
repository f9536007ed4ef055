package myservice.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import myservice.android.R;

/** This is a base abstract class for all simple Activities. It describes the structure of all Activities. 
*/
public abstract class BaseActivity extends Activity {
	
	// The layout ID for this Activity, which will be initialized in onCreate().
	protected int layoutId;
		
	// A text view that represents the title on the Activity's title bar.
	protected TextView activityTitleView;
	
	// The text for the above text view.  
	protected String activityTitle = "";
	
	// Intent parameters passed by call intent from other activities. 
	protected Bundle activityParameters;
   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initializes the layoutId and activityTitle variables.
		initializeLayoutIdAndTitle();
		
		// Set up the window layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layoutId);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		activityTitleView = (TextView) findViewById(R.id.titleText);
		activityTitleView.setText(activityTitle);
		
		retrieveViews();
		
		// Retrieve the parameters and update the UI if only there are activity parameters.
		activityParameters = getIntent().getExtras();
		if(activityParameters != null)
			loadActivityParameters();
		
		assignListeners();
	}
	
	
	@Override
	public void onResume() 
	{
		   super.onResume();
		   updateUi();
	}

	
	protected abstract void retrieveViews();
	
	protected abstract void assignListeners();
	
	protected abstract void updateUi();
	
	protected abstract void initializeLayoutIdAndTitle();
	
	protected abstract void loadActivityParameters();

	
}
