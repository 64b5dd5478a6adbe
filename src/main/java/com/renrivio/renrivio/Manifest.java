/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.renrivio.renrivio;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.renrivio.renrivio.permission.C2D_MESSAGE";
    }
}
