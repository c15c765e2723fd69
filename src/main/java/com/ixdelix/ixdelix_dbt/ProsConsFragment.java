/*
 * Builds the pros-and-cons screen in code: for each key of MainActivity.pros_and_cons it adds a
 * bold heading, then one bulleted TextView per item, all as siblings in the proscons_list layout.
 * pros_and_cons must be set before MainActivity.displayView(R.layout.fragment_proscons_list)
 * creates this fragment, because a null object fails at keys().
 */
package com.ixdelix.ixdelix_dbt;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The pros and cons of a crisis step: each key of MainActivity.pros_and_cons is a heading, followed
 * by its items (the entries of an array, or the value itself).
 */
public class ProsConsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_proscons_list, container, false);
        LinearLayout list = view.findViewById(R.id.proscons_list);
        JSONObject pros_and_cons = ((MainActivity) getActivity()).pros_and_cons;

        Iterator<String> keys = pros_and_cons.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            TextView heading = new TextView(getContext());
            heading.setText(key);
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(0, 24, 0, 8);
            list.addView(heading);

            // A value that is not an array becomes a one-entry array, so {"Pros": "x"} shows the
            // heading and "• x", just as {"Pros": ["x"]} does.
            JSONArray items = pros_and_cons.optJSONArray(key);
            if (items == null) {
                items = new JSONArray().put(pros_and_cons.opt(key));
            }
            for (int i = 0; i < items.length(); i++) {
                TextView item = new TextView(getContext());
                // Headings and items share one flat list, so a key with two items puts the next
                // heading at child 3.
                item.setText("• " + items.optString(i));
                list.addView(item);
            }
        }
        return view;
    }
}
