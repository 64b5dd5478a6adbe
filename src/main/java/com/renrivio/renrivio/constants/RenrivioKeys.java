/*
 * Defines fixed names for stored Renrivio identifiers and two int codes for the album cover color.
 */
package com.renrivio.renrivio.constants;

/**
 * Key names for stored Renrivio identifiers; renaming one loses values stored under it.
 */
public abstract class RenrivioKeys {

    public static final String kRenrivioUUIDKey = "RenrivioUUIDKey";
    public static final String kRenrivioUserIdKey = "RenrivioUserIdKey";
    public static final String kRenrivioMagnetIdKey = "RenrivioMagnetIdKey";
    public static final String kRenrivioLargePrintIdKey = "RenrivioLargePrintIdKey";
    public static final String kRenrivioPhotoPrintIdKey = "RenrivioPhotoPrintIdKey";
    public static final String kRenrivioAlbumIdKey = "RenrivioAlbumIdKey";
    /**
     * These int codes sit beside the key strings but are not keys. White is 0 and black is 1, so
     * code that checks a stored color compares against these numbers.
     */
    public static final int kAlbumPortadaColorWhite = 0;
    public static final int kAlbumPortadaColorBlack = 1;

}
