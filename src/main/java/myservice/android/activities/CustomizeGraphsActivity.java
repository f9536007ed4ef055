/*
 * Lets the user choose which graph series are shown and the month range the graphs cover. Each
 * checkbox mirrors one Global.show...Graph flag: updateUi copies the flags into the boxes and save
 * copies the boxes back, and the save button calls save before finishing. The month arrows change
 * Global.fromMonth/fromYear and Global.toMonth/toYear directly and at once, set
 * activityContentModified, and keep the start month strictly before the end month.
 */
package myservice.android.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.utilities.CheckBoxMonitor;

public class CustomizeGraphsActivity extends BaseSaveableActivity {
    private CheckBox totalTimeCheckbox,ministryTimeCheckbox,creditTimeCheckbox,magazinesCheckbox,booksCheckbox,brochuresCheckbox,tractsCheckbox,videosCheckbox,videoShowingsCheckbox,placementsCheckbox,distanceCheckbox,returnCallsCheckbox,bibleStudentsCheckbox;
    private TextView fromDate,toDate;
    private Button fromPreviousButton,fromNextButton,toPreviousButton,toNextButton,saveButton;
	
    @Override
	protected void initializeLayoutIdAndTitle() {
    	layoutId = R.layout.customize_graphs;
    	activityTitle = Global.res.getString(R.string.title_customize_graphs);
	}
    
	@Override
	protected void retrieveViews() {
    	fromDate = (TextView) findViewById(R.id.fromMonth);
    	toDate = (TextView) findViewById(R.id.toMonth);
    	totalTimeCheckbox = (CheckBox) findViewById(R.id.showTotalTimeCheckbox);
    	ministryTimeCheckbox = (CheckBox) findViewById(R.id.showMinistryTimeCheckbox);
    	creditTimeCheckbox = (CheckBox) findViewById(R.id.showCreditTimeCheckbox);
    	magazinesCheckbox = (CheckBox) findViewById(R.id.showMagazinesCheckbox);
    	booksCheckbox = (CheckBox) findViewById(R.id.showBooksCheckbox);
    	brochuresCheckbox = (CheckBox) findViewById(R.id.showBrochuresCheckbox);
    	tractsCheckbox = (CheckBox) findViewById(R.id.showTractsCheckbox);
    	videosCheckbox = (CheckBox) findViewById(R.id.showVideosCheckbox);
    	videoShowingsCheckbox = (CheckBox) findViewById(R.id.showVideoShowingsCheckbox);
    	placementsCheckbox = (CheckBox) findViewById(R.id.showPlacementsCheckbox);
    	distanceCheckbox = (CheckBox) findViewById(R.id.showDistanceCheckbox);
    	returnCallsCheckbox = (CheckBox) findViewById(R.id.showReturnCallsCheckbox);
    	bibleStudentsCheckbox = (CheckBox) findViewById(R.id.showBibleStudentsCheckbox);
    	fromPreviousButton = (Button) findViewById(R.id.fromPreviousButton);
    	fromNextButton = (Button) findViewById(R.id.fromNextButton);
    	toPreviousButton = (Button) findViewById(R.id.toPreviousButton);
    	toNextButton = (Button) findViewById(R.id.toNextButton);
    	saveButton = (Button) findViewById(R.id.saveButton);
	}
	
	@Override
	protected void loadActivityParameters() {}
	
	@Override
	protected void assignListeners() {
		// Each box gets its own CheckBoxMonitor bound to this activity.
		totalTimeCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		ministryTimeCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		creditTimeCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		magazinesCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		booksCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		brochuresCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		tractsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		videosCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		videoShowingsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		placementsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		distanceCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		returnCallsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
		bibleStudentsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        // The arrows step the start or end month by one, -1 backwards and +1 forwards.
        fromPreviousButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {switchFromMonth(-1);}});
        fromNextButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {switchFromMonth(+1);}});
        toPreviousButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {switchToMonth(-1);}});
        toNextButton.setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {switchToMonth(+1);}});
        saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg) {
        		// save runs before finish so the flags are written before the screen closes.
        		save();
        		finish();
        	}
        });
	}

	@Override
	protected void save() {
        Global.showTotalTimeGraph=totalTimeCheckbox.isChecked();
        Global.showMinistryTimeGraph=ministryTimeCheckbox.isChecked();
        Global.showCreditTimeGraph=creditTimeCheckbox.isChecked();
        Global.showMagazinesGraph=magazinesCheckbox.isChecked();
        Global.showBooksGraph=booksCheckbox.isChecked();
        Global.showBrochuresGraph=brochuresCheckbox.isChecked();
        Global.showTractsGraph=tractsCheckbox.isChecked();
        Global.showVideosGraph=videosCheckbox.isChecked();
        Global.showVideoShowingsGraph=videoShowingsCheckbox.isChecked();
        Global.showPlacementsGraph=placementsCheckbox.isChecked();
        Global.showDistanceGraph=distanceCheckbox.isChecked();
        Global.showReturnCallsGraph=returnCallsCheckbox.isChecked();
        Global.showBibleStudentsGraph=bibleStudentsCheckbox.isChecked();
	}
	
	@Override
	protected void updateUi() {
        // Global.monthNames is indexed by the zero-based month, 0 for January to 11 for December.
        fromDate.setText(Global.monthNames[Global.fromMonth]+" "+Global.fromYear);
        toDate.setText(Global.monthNames[Global.toMonth]+" "+Global.toYear);
        totalTimeCheckbox.setChecked(Global.showTotalTimeGraph);
        ministryTimeCheckbox.setChecked(Global.showMinistryTimeGraph);
        creditTimeCheckbox.setChecked(Global.showCreditTimeGraph);
        magazinesCheckbox.setChecked(Global.showMagazinesGraph);
        booksCheckbox.setChecked(Global.showBooksGraph);
        brochuresCheckbox.setChecked(Global.showBrochuresGraph);
        tractsCheckbox.setChecked(Global.showTractsGraph);
        videosCheckbox.setChecked(Global.showVideosGraph);
        videoShowingsCheckbox.setChecked(Global.showVideoShowingsGraph);
        placementsCheckbox.setChecked(Global.showPlacementsGraph);
        distanceCheckbox.setChecked(Global.showDistanceGraph);
        returnCallsCheckbox.setChecked(Global.showReturnCallsGraph);
        bibleStudentsCheckbox.setChecked(Global.showBibleStudentsGraph);
	}
			
	/**
	 * Moves the start month, wrapping across year ends; a forward move is refused when it would
	 * reach the end month, and backward moves are always allowed.
	 */
	private void switchFromMonth(int change) {
		// Keep the start month before the end month
		if ((change==1) && (((Global.fromYear*12+Global.fromMonth)+1) >= (Global.toYear*12+Global.toMonth))) {return;}
		
		Global.fromMonth+=change;
		// Stepping back from January gives -1, which becomes December of the previous year;
		// stepping past December becomes January of the next year.
		if (Global.fromMonth<0) {
			Global.fromMonth=11;
			Global.fromYear--;
		}
		if (Global.fromMonth>11) {
			Global.fromMonth=0;
			Global.fromYear++;
		}
		
		fromDate.setText(Global.monthNames[Global.fromMonth]+" "+Global.fromYear);
		// Marks the screen as changed even though the new month is already stored in Global.
		activityContentModified = true;
	}
	
	/**
	 * Mirror of switchFromMonth for the end month: only backward moves are checked, and they are
	 * refused when they would reach the start month.
	 */
	private void switchToMonth(int change) {
		// Keep the end month after the start month
		if ((change==-1) && (((Global.toYear*12+Global.toMonth)-1) <= (Global.fromYear*12+Global.fromMonth))) {return;}
		
		Global.toMonth+=change;
		if (Global.toMonth<0) {
			Global.toMonth=11;
			Global.toYear--;
		}
		if (Global.toMonth>11) {
			Global.toMonth=0;
			Global.toYear++;
		}
		
		toDate.setText(Global.monthNames[Global.toMonth]+" "+Global.toYear);
		activityContentModified = true;
	}
}
