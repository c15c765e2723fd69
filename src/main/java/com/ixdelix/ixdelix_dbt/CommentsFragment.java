package com.ixdelix.ixdelix_dbt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

/**
 * The text of a crisis step (MainActivity.crisis_step) under its label.
 */
public class CommentsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        CrisisStep step = ((MainActivity) getActivity()).crisis_step;

        ((TextView) view.findViewById(R.id.comment_label)).setText(step.label);
        // CrisisStep keeps the description as JSON text, so a plain text arrives quoted.
        ((TextView) view.findViewById(R.id.comment_text))
                .setText(new JsonParser().parse(step.description).getAsString());
        return view;
    }
}
