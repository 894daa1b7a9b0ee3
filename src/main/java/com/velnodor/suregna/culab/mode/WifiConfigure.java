/*
 * Plain holder of six one-letter fields, four strings and two ints, each with a getter and setter
 * and no other logic. The strings start null and the ints 0.
 */
package com.velnodor.suregna.culab.mode;

public class WifiConfigure {
    private String h;
    private String i;
    private int o;
    private String p;
    private String s;
    private int t;

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getI() {
        return i;
    }

    public void setI(String i) {
        this.i = i;
    }

    public int getO() {
        return o;
    }

    public void setO(int o) {
        this.o = o;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }
}
