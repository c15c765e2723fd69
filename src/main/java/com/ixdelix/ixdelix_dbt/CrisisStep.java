/*
 * Models one crisis-plan step read from a JSON array, where fromJson gives each step its array
 * index as n_step. The adapter later uses n_step for numbering and colour, and parses description
 * to choose the row type.
 */
package com.ixdelix.ixdelix_dbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class CrisisStep {
    public String label;
    public String comment;
    public String description;
    public int n_step;

    public CrisisStep(String label, String comment, String description) {
        this.label = label;
        this.comment = comment;
        this.description = description;
    }
    public CrisisStep(JsonObject jsonObject, int i){
        this.label = jsonObject.get("label").toString().replace("\"","");

        if(jsonObject.has("description")){
            // Keeps the raw JSON text of the value, so an object stays parseable JSON while a
            // string keeps its quotes.
            this.description = jsonObject.get("description").toString();
        }else
            this.description = null;

        this.n_step = i;
    }

    public static ArrayList<CrisisStep> fromJson(JsonArray jsonObjects) {
        ArrayList<CrisisStep> crisisSteps = new ArrayList<CrisisStep>();
        for (int i = 0; i < jsonObjects.size(); i++) {
            crisisSteps.add(new CrisisStep(jsonObjects.get(i).getAsJsonObject(),i));
        }
        return crisisSteps;
    }




}
