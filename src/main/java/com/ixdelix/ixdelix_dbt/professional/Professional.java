package com.ixdelix.ixdelix_dbt.professional;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the professionals (clinics) built from a JSON array.
 */
public class Professional {

    /**
     * The list of professional items.
     */
    public static final List<ProfessionalItem> ITEMS = new ArrayList<>();

    /**
     * A map of professional items, by ID.
     */
    public static final Map<String, ProfessionalItem> ITEM_MAP = new HashMap<>();

    /**
     * Every instance refills the same static ITEMS and ITEM_MAP, so building a new Professional
     * replaces whatever an earlier one loaded. Each element must be a JSON object with all the
     * read keys. A missing key throws JSONException partway through and keeps the items added
     * before it.
     */
    public Professional(JSONArray clinic_list) throws JSONException {
        JSONObject clinic;
        // Add items
        ITEMS.clear();
        ITEM_MAP.clear();
        Log.d("TAG", "OAKSODJAOFJAOSFJOASF" + clinic_list.toString());

        for (int i = 0; i < clinic_list.length(); i++) {
            clinic = (JSONObject) clinic_list.get(i);
            Log.d("NOTIFICATION","NOTIFICATION number"+String.valueOf(i)+"  "+clinic.toString());

            // Only clinics that are no longer pending are added
            if(!clinic.getBoolean("pending"))
            {
                // The pending check above means the item is only ever created with pending false.
                addItem(createProfessionalItem(clinic.getInt("id"), clinic.getString("name"), clinic.getString("email"),
                        clinic.getString("phone"), clinic.getString("url"), clinic.getString("address"),
                        clinic.getString("city"), clinic.getInt("patient"), clinic.getBoolean("pending")));
            }
        }
    }

    private static void addItem(ProfessionalItem item) {
        ITEMS.add(item);
        // The map key is the id as text, so id 7 is stored under "7". A repeated id replaces the
        // map entry, but ITEMS keeps both items.
        ITEM_MAP.put(String.valueOf(item.id), item);
    }

    private static ProfessionalItem createProfessionalItem(int id, String name, String email, String phone, String url, String address, String city, int patient_id, boolean pending) {
        return new ProfessionalItem(id, name, email, phone, url, address, city, patient_id, pending);
    }

    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * An item representing a professional (clinic).
     */
    public static class ProfessionalItem {
        public final int id;
        public final String name;
        public final String email;
        public final String phone;
        public final String url;
        public final String address;
        public final String city;
        public final int patient_id;
        public final Boolean pending;

        /**
         * @param id Id
         * @param name Name
         * @param email Email
         * @param phone Phone
         * @param url URL
         * @param address Address
         * @param city City
         * @param patient_id Patient id
         * @param pending Pending
         */
        public ProfessionalItem(int id, String name, String email, String phone, String url, String address, String city, int patient_id, boolean pending) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.url = url;
            this.address = address;
            this.city = city;
            this.patient_id = patient_id;
            this.pending = pending;
        }
    }
}
