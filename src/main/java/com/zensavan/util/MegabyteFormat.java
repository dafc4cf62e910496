/*
 * Formats a byte count as mebibytes with two decimals, dividing by 1024*1024: 1572864 bytes gives
 * "1.50".
 */
package com.zensavan.util;

import java.text.DecimalFormat;

public class MegabyteFormat {

    private static DecimalFormat formatter = new DecimalFormat("0.00");

    public static String formatMegabytes(long sizeInByte) {
    	final double MEGA_SIZE = 1024.0*1024.0;
    	double sizeMega = (double) sizeInByte / MEGA_SIZE;
		return new DecimalFormat("0.00").format(sizeMega);
    }
}
