package myservice.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import myservice.android.Global;
import myservice.android.R;

public abstract class BaseSaveableActivity extends BaseActivity {
	 
	/** A flag indicating if the activity has been modified. 
	We'll use a method called saveChangesCheck() to see if we should show a save changes dialog.
 	This is only necessary if the screen consists of Views that can be modified after the Activity is loaded. */
	public boolean activityContentModified;
	
	
	@Override
   public void onResume() 
   {
	   super.onResume();
	   
	   // Since UI has been just updated, reset the flag activityContentModified to false.
	  activityContentModified = false;
   }
	
   
	@Override
	public void onBackPressed() 
	{
	   saveChangesCheck(true);
   }
	
	
   /** Save data on the activity. This method is called when the activity is being closed and there has been changes in the content.
   You should override this method with your own implementation.
   */
   protected void save() { }
   
   
   /** Method that checks if changes in the activity should be saved to database before leaving the activity.
	This method when called it evaluates if the variable activityContentModified is true. If it is, then it shows a dialog asking
	to save changes. If the user says yes then it executes the method <code>save()</code> and finally closes the active activity.	
	Parameters: 
	@param closeActivity boolean to indicate if the Activity should be closed once the user has answered the dialog, or right away if nothing was modified.	
	*/
	protected void saveChangesCheck(final boolean closeActivity)
	{
		if(activityContentModified)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Global.res.getText(R.string.title_question));
			builder
			.setMessage(Global.res.getText(R.string.message_save_changes))
			.setPositiveButton(Global.res.getText(R.string.button_yes), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// Save the changes.
						save();
						
						// If the caller thinks it's fine to close the activity, go ahead.
						if(closeActivity)
							finish();
					}					
				})
			.setNegativeButton(Global.res.getText(R.string.button_no), 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int id) 
					{
						dialog.cancel();
						
						// If the caller thinks it's fine to close the activity, go ahead.
						if(closeActivity)
							finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
		}
		else 
			// If the caller thinks it's fine to close the activity, go ahead.
			if(closeActivity)
				finish();
	}
	
}
