/*
 * Holds a titled crisis plan whose steps are kept in a Gson JsonArray; setSteps replaces the whole
 * array, and getStepsSize returns the element count of whatever array is currently set.
 */
package com.ixdelix.ixdelix_dbt;

import com.google.gson.JsonArray;

public class CrisisPlan {
    JsonArray steps;
    String title;
    public CrisisPlan(String title, JsonArray steps) {
        this.steps = steps;
        this.title = title;
    }

    public void setSteps(JsonArray steps) {
        this.steps = steps;
    }

    public JsonArray getSteps() {
        return this.steps;
    }
    public int getStepsSize() {
        return steps.size();
    }
}
