package myservice.android.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import myservice.android.Global;
import myservice.android.R;
import myservice.android.utilities.CheckBoxMonitor;
import myservice.android.utilities.EditTextMonitor;
import myservice.android.utilities.SpinnerMonitor;

public class SettingsActivity extends BaseSaveableActivity {
    private RadioButton sundayButton,mondayButton;
    private Spinner dateFormatSpinner,addressFormatSpinner,yearRangeSpinner;
    private CheckBox showInactivesCheckbox,showVideosCheckbox,showCreditTimeCheckbox,showDistanceCheckbox,incrementReturnCallsCheckbox,roundDownTimerCheckbox,autoBackupCheckbox;
    private EditText smsTemplateText;
    private Button saveButton;

    @Override
    protected void initializeLayoutIdAndTitle() {
        layoutId = R.layout.settings;
        activityTitle = Global.res.getString(R.string.title_settings);
    }

    @Override
    protected void retrieveViews() {
        sundayButton = (RadioButton) findViewById(R.id.sundayButton);
        mondayButton = (RadioButton) findViewById(R.id.mondayButton);
        dateFormatSpinner = (Spinner) findViewById(R.id.dateFormatSpinner);
        addressFormatSpinner = (Spinner) findViewById(R.id.addressFormatSpinner);
        yearRangeSpinner = (Spinner) findViewById(R.id.yearRangeSpinner);
        showInactivesCheckbox = (CheckBox) findViewById(R.id.showInactivesCheckbox);
        showVideosCheckbox = (CheckBox) findViewById(R.id.showVideosCheckbox);
        showCreditTimeCheckbox = (CheckBox) findViewById(R.id.showCreditTimeCheckbox);
        showDistanceCheckbox = (CheckBox) findViewById(R.id.showDistanceCheckbox);
        incrementReturnCallsCheckbox = (CheckBox) findViewById(R.id.incrementReturnCallsCheckbox);
        roundDownTimerCheckbox = (CheckBox) findViewById(R.id.roundDownTimerCheckbox);
        autoBackupCheckbox = (CheckBox) findViewById(R.id.autoBackupCheckbox);
        smsTemplateText = (EditText) findViewById(R.id.smsTemplateText);
        saveButton = (Button) findViewById(R.id.saveButton);
    }

    @Override
    protected void loadActivityParameters() {}

    @Override
    protected void assignListeners() {
        sundayButton.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        mondayButton.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        dateFormatSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        addressFormatSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        yearRangeSpinner.setOnItemSelectedListener(new SpinnerMonitor(this));
        showInactivesCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showVideosCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showCreditTimeCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        showDistanceCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        incrementReturnCallsCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        roundDownTimerCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        autoBackupCheckbox.setOnCheckedChangeListener(new CheckBoxMonitor(this));
        smsTemplateText.addTextChangedListener(new EditTextMonitor(this));
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg) {
                save();
                finish();
            }
        });
    }

    @Override
    protected void save() {
        Global.firstDayOfWeek = mondayButton.isChecked() ? 1 : 0;
        Global.dateFormat = dateFormatSpinner.getSelectedItemPosition();
        Global.addressFormat = addressFormatSpinner.getSelectedItemPosition();
        Global.yearRange = yearRangeSpinner.getSelectedItemPosition();
        Global.showArchived = showInactivesCheckbox.isChecked();
        Global.showSignLanguageVideos = showVideosCheckbox.isChecked();
        Global.trackCreditTime = showCreditTimeCheckbox.isChecked();
        Global.showDistance = showDistanceCheckbox.isChecked();
        Global.autoIncrementReturnCalls = incrementReturnCallsCheckbox.isChecked();
        Global.roundDownTimer = roundDownTimerCheckbox.isChecked();
        Global.autoBackupData = autoBackupCheckbox.isChecked();
        Global.smsTemplate = smsTemplateText.getText().toString();
    }

    @Override
    protected void updateUi() {
        sundayButton.setChecked(Global.firstDayOfWeek == 0);
        mondayButton.setChecked(Global.firstDayOfWeek == 1);
        dateFormatSpinner.setSelection(Global.dateFormat);
        addressFormatSpinner.setSelection(Global.addressFormat);
        yearRangeSpinner.setSelection(Global.yearRange);
        showInactivesCheckbox.setChecked(Global.showArchived);
        showVideosCheckbox.setChecked(Global.showSignLanguageVideos);
        showCreditTimeCheckbox.setChecked(Global.trackCreditTime);
        showDistanceCheckbox.setChecked(Global.showDistance);
        incrementReturnCallsCheckbox.setChecked(Global.autoIncrementReturnCalls);
        roundDownTimerCheckbox.setChecked(Global.roundDownTimer);
        autoBackupCheckbox.setChecked(Global.autoBackupData);
        smsTemplateText.setText(Global.smsTemplate);
    }
}
