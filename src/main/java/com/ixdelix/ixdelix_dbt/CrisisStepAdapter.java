/*
 * Feeds CrisisStep rows into a list and picks a row type from each step's description: none (0), a
 * JSON object (1) or other text (2). getView asks getItemViewType for the type. For types 1 and 2
 * it shows the arrow and sets a click handler, which hands data to the MainActivity set through
 * setActivity before opening a screen. Each row is numbered from n_step and coloured on a gradient
 * from firstItemColour at the first step to lastItemColour at the last.
 */
package com.ixdelix.ixdelix_dbt;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CrisisStepAdapter extends ArrayAdapter<CrisisStep> {

    static String lastItemColour = "#4E8FC7";
    static String firstItemColour = "#57B67A";
    public MainActivity mactivity;


    private int TYPE = 0;

    public CrisisStepAdapter(Context context, ArrayList<CrisisStep> crisis_steps) {
        super(context, 0, crisis_steps);
    }



    @Override
    public int getViewTypeCount() {
        // Matches the three values, 0 to 2, that getItemViewType returns.
        return 3;
    }
    @Override
    public int getItemViewType(int position) {
        CrisisStep crisisStep = getItem(position);

        // A description holding JSON opens the pros and cons list, any other text opens the comments
        if(crisisStep.description != null) {
            try {

                // Parsed only to test the text; the object is discarded and parsed again on click.
                new JSONObject(crisisStep.description);
                this.TYPE = 1;


            } catch (Exception ex) {
                this.TYPE = 2;
            }
        }
        if(crisisStep.description == null){
            this.TYPE = 0;
        }

        // The result is also left in the shared TYPE field, which getView reassigns before its
        // switch.
        return this.TYPE;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final CrisisStep crisisStep = getItem(position);
        this.TYPE = getItemViewType(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.crisis_step, parent, false);
        }


        // Lookup view for data population
        TextView ctLabel = convertView.findViewById(R.id.ctlabel);
        TextView ctnumber = convertView.findViewById(R.id.ctnumber);

        switch (TYPE) {
            case 1:
                ImageView arrow = convertView.findViewById(R.id.arrow);
                arrow.setVisibility(View.VISIBLE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Reads the item again by the captured position when the row is clicked.
                        // The parsed object is stored on the activity so the field is set before
                        // displayView opens the pros and cons layout.
                        CrisisStep cs = CrisisStepAdapter.this.getItem(position);

                        try {
                            mactivity.pros_and_cons = new JSONObject(cs.description);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mactivity.displayView(R.layout.fragment_proscons_list);
                    }
                });
                break;
            case 2:
                ImageView arrow2 = convertView.findViewById(R.id.arrow);
                arrow2.setVisibility(View.VISIBLE);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole step to the activity before opening the comments
                        // layout.
                        mactivity.crisis_step = CrisisStepAdapter.this.getItem(position);
                        mactivity.displayView(R.layout.fragment_comments);
                    }
                });

        }



        // Populate the data into the template view using the data object
        ctLabel.setText(crisisStep.label);
        // n_step is zero-based, so the first step shows 1.
        ctnumber.setText(String.valueOf(crisisStep.n_step+1));


        // Return the completed view to render on screen
        int bgcolor = getColorAtNForMElements(crisisStep.n_step,CrisisPlanFragment.currentCrisisPLan().getStepsSize());
        // The colour comes from n_step against the current crisis plan's step count, not against
        // this adapter's own item count.
        convertView.setBackgroundColor(bgcolor);

        return convertView;
    }

    /**
     * Blends the two colours by position. With fewer than two steps it returns their midpoint.
     * Otherwise pos 0 gets the first colour, total - 1 gets the last, and each channel in between
     * is last + (first - last) / total * (total - pos).
     */
    private int getColorAtNForMElements(int pos, int total){
        int lastElement =  Color.parseColor(lastItemColour);
        int firstElement = Color.parseColor(firstItemColour);


        int base_red = Color.red(lastElement);
        int base_green = Color.green(lastElement);
        int base_blue = Color.blue(lastElement);


        int top_red = Color.red(firstElement);
        int top_green = Color.green(firstElement);
        int top_blue = Color.blue(firstElement);

        int final_color = firstElement;

        if(total < 2){
            int new_red =  (int) ((top_red - base_red) / 2.0 + base_red);
            int new_green =  (int) ((top_green - base_green) / 2.0 + base_green);
            int new_blue =  (int) ((top_blue - base_blue) / 2.0 + base_blue);

            final_color = Color.argb(255, new_red, new_green, new_blue);
        }else {

            if (pos == 0) {
                final_color = firstElement;
            } else if (pos == (total - 1)) {
                final_color = lastElement;
            } else {
                // The division is integer and runs before the multiply. For red, with total 4 and
                // pos 1: 0x4E (78) + (87 - 78) / 4 * 3 = 78 + 2 * 3 = 84.
                int new_red = base_red + (top_red - base_red) / total * (total - pos);
                int new_green = base_green + (top_green - base_green) / total * (total - pos);
                int new_blue = base_blue + (top_blue - base_blue) / total * (total - pos);

                final_color = Color.argb(255, new_red, new_green, new_blue);
            }
        }
        return final_color;
    }


    public void setActivity(MainActivity mactivity) {
        this.mactivity = mactivity;
    }


    public static class ViewHolder{
        public TextView textView;
    }
}
