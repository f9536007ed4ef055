/*
 * List row view that inflates the list_row layout into itself and keeps references to its icon and
 * two text lines, so code holding the row can fill them directly. The id field is not set here and
 * stays null until a caller assigns it.
 */
package myservice.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import myservice.android.R;

public class ListRow extends LinearLayout {

	// Widgets
	public Long				id;
	public ImageView		icon;
	public TextView			firstLine;
	public TextView			secondLine;

	// Constructors
	public ListRow(Context context) {
		this(context, null);
	}

	public ListRow(Context context, AttributeSet attrs) {

		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view lets the findViewById calls below find its
		// children.
		inflater.inflate(R.layout.list_row, this, true);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Each lookup returns null if the inflated layout has no view with that ID.
		icon = (ImageView) findViewById(R.id.icon);
		firstLine = (TextView) findViewById(R.id.firstLine);
		secondLine = (TextView) findViewById(R.id.secondLine);
	}
}
