/*
 * Picks the message for the contract state passed in the extra "contract_state". Each of the five
 * known codes maps to its own string resource. Any other value, a missing extra included, matches
 * no case and leaves the layout's own text.
 */
package com.ixdelix.ixdelix_dbt;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shown to a patient under 14 whose parents' contract is not confirmed; the extra
 * "contract_state" tells which message to show.
 */
public class Under14Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under14);

        TextView message = findViewById(R.id.under14_message);
        // String.valueOf turns a missing extra into "null", so the switch never gets a null
        // String, which would throw NullPointerException.
        String state = String.valueOf(getIntent().getStringExtra("contract_state"));
        switch (state) {
            case "p":
                message.setText(R.string.under14_p);
                break;
            case "p2":
                message.setText(R.string.under14_p2);
                break;
            case "wn":
                message.setText(R.string.under14_wn);
                break;
            case "nr":
                message.setText(R.string.under14_nr);
                break;
            case "d":
                message.setText(R.string.under14_d);
                break;
        }
    }
}
