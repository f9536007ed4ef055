/*
 * Binds a list of Records to list_row views for an ArrayAdapter-backed list. The type chosen at
 * construction decides which icon family status maps to and whether the first line shows. Recycled
 * rows are reused and their fields overwritten, so any field a branch does not set keeps what the
 * recycled view last showed. Icons come from Global.res on each bind.
 */
package myservice.android.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import myservice.android.Global;
import myservice.android.R;

public class RecordAdapter extends ArrayAdapter<Record> {

    /**
     * The same list is handed to the superclass, so get(position) here matches the positions the
     * adapter reports.
     */
    private ArrayList<Record> items;
    private Context context;
    /**
     * Values 0 to 3 select an icon family; any other value leaves the icon untouched.
     */
    private int type;

    public RecordAdapter(Context context, int textViewResourceId, ArrayList<Record> items, int type) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused; a new one is inflated only when none is offered.
        if(v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_row, null);
        }

        Record item_data = items.get(position);
        // A null entry skips all binding, so a recycled view keeps the previous record's content.
        if(item_data != null) {

            TextView firstLine = (TextView) v.findViewById(R.id.firstLine);
            TextView secondLine = (TextView) v.findViewById(R.id.secondLine);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            ImageView completedIcon = (ImageView) v.findViewById(R.id.completedIcon);
            ImageView archivedIcon = (ImageView) v.findViewById(R.id.archivedIcon);
            
            // Only the exact value 1 shows the mark; any other value hides it and frees its space.
            if(item_data.completed == 1)
                completedIcon.setVisibility(View.VISIBLE);
            else
                completedIcon.setVisibility(View.GONE);
            
            if(item_data.archived == 1)
                archivedIcon.setVisibility(View.VISIBLE);
            else
                archivedIcon.setVisibility(View.GONE);
            
            // Type 2 hides the first line; other types show the record's firstLine text.
            if(type != 2)
                firstLine.setText(item_data.firstLine);
            else
                firstLine.setVisibility(View.GONE);

            secondLine.setText(item_data.secondLine);

            // Each family covers a fixed status range: type 0 uses 0 to 2, type 1 uses 0 to 1,
            // type 2 uses 0 to 4, and type 3 uses 0 to 7. A status outside the range, such as 2
            // with type 1, leaves whatever icon the view already had.
            if(type == 0) {
                if(item_data.status == 0)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_interested));
                else if(item_data.status == 1)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_magreader));
                else if(item_data.status == 2)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.person_study));
            } else if(type == 1) {
                if(item_data.status == 0)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.call_icon));
                else if(item_data.status == 1)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.bible_study));
            } else if(type == 2) {
                if(item_data.status == 0)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.magazine));
                else if(item_data.status == 1)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.book));
                else if(item_data.status == 2)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.tract));
                else if(item_data.status == 3)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.video));
                else if(item_data.status == 4)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.brochure));
            } else if(type == 3) {
                if(item_data.status == 0)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.territory));
                else if(item_data.status == 1)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.street));
                else if(item_data.status == 2)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.house));
                else if(item_data.status == 3)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment_house));
                else if(item_data.status == 4)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.staircase));
                else if(item_data.status == 5)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment));
                else if(item_data.status == 6)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.apartment_visited));
                else if(item_data.status == 7)
                    icon.setImageDrawable(Global.res.getDrawable(R.drawable.house_visited));
            }
        }
        return v;

    }
}
