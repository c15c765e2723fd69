/*
 * Exposes one permission name as a static string constant, grouped under a nested class.
 */
package com.ixdelix.ixdelix_dbt;

public final class Manifest {
    public static final class permission {
        /**
         * A compile-time constant, so code that reads it inlines its value when compiled.
         */
        public static final String C2D_MESSAGE = "com.ixdelix.ixdelix_dbt.gcm.permission.C2D_MESSAGE";
    }
}
