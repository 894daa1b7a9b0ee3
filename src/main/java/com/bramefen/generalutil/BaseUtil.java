package com.bramefen.generalutil;

import java.math.BigDecimal;

public class BaseUtil {

    /**
     * Rounds half-up to the given number of decimals.
     */
    public static double formatDouble(Double value, int scale) {
        return new BigDecimal(value.toString()).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
