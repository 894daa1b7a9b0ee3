/*
 * One step with an integer time and an untyped option, so callers must cast or inspect option
 * themselves.
 */
package com.velnodor.suregna.culab.mode;

public class TestStep {
    private int time;
    private Object option;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }
}
