/*
 * Plain mutable holder of three values, an int week and two floats days and y, each set by the
 * constructor and read or replaced through its own getter and setter.
 */
package com.velnodor.suregna.culab.bean;

public class HcgWeak {
    private  int week;
    private  float days;
    private float y;


    public HcgWeak(int week, float days, float y){
        this.week = week;
        this.days= days;
        this.y =y;
    }


    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public float getDays() {
        return days;
    }

    public void setDays(float days) {
        this.days = days;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
