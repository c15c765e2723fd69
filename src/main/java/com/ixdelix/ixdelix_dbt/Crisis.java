/*
 * Holds one crisis record: a timestamp string plus the latitude and longitude passed to the
 * constructor.
 */
package com.ixdelix.ixdelix_dbt;

public class Crisis {

    String timestamp;
    float latitude, longitude;

    public Crisis(String timestamp, float latitude, float longitude) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
