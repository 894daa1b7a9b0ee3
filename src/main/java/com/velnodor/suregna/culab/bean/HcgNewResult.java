/*
 * Serializable holder pairing one TestDataResult with a list of them; the constructor stores both
 * references as given, and both fields stay public and mutable.
 */
package com.velnodor.suregna.culab.bean;

import com.velnodor.suregna.db.entity.TestDataResult;

import java.io.Serializable;
import java.util.List;

public class HcgNewResult implements Serializable {
    private static final long serialVersionUID = -8927212345767005075L;
    public TestDataResult result;
    public List<TestDataResult> resultList;

    public HcgNewResult(TestDataResult r, List<TestDataResult> l){
        this.result = r;
        this.resultList = l;

    }
}
