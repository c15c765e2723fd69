/*
 * Holds either login credentials (first constructor) or profile fields (second). The constructor
 * used decides which fields are filled; the rest stay null or 0.
 */
package com.ixdelix.ixdelix_dbt;

public class User {

    String username, password;
    int id;
    String first_name, last_name, date_joined, email;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public User(int id, String first_name, String last_name, String date_joined, String email) {
        this.id = id;
        this.first_name = first_name;
        this.last_name = last_name;
        this.date_joined = date_joined;
        this.email = email;
    }
}
