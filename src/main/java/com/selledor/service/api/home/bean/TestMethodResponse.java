/*
 * Serializable wrapper around an ordered LinkedList of StepResponse; the list stays null until
 * setSteps is called.
 */
package com.selledor.service.api.home.bean;

import java.io.Serializable;
import java.util.LinkedList;

public class TestMethodResponse implements Serializable {
    private LinkedList<StepResponse> steps;

    public LinkedList<StepResponse> getSteps() {
        return steps;
    }

    public void setSteps(LinkedList<StepResponse> steps) {
        this.steps = steps;
    }
}
