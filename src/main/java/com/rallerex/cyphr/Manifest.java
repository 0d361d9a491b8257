package com.rallerex.cyphr;

/**
 * Convenience definitions for AndroidManifest
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public final class Manifest {

    /**
     * Lowercase class name is why the PMD naming rule is suppressed above.
     */
    public static final class permission {
        /**
         * \brief Permission to receive messages
         */
        public static final String C2D_MESSAGE =
                "com.rallerex.cyphr.permission.C2D_MESSAGE";
    }

}
