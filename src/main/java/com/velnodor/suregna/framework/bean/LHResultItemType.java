/*
 * Holds two integer type codes, 10 and 11, for result list items.
 */
package com.velnodor.suregna.framework.bean;

public class LHResultItemType {
    public static int TYPE_RESULT = 10;
    public static int TYPE_MISS_HEADER = 11;
}
