/*
 * Wraps a two-level map of advice texts. For example, typeCodes.get(stage).get(type).getDesc()
 * reads one text, and either get returns null for a missing key.
 */
package com.selledor.service.api.home.resbean;

import java.util.Map;

/**
 * typeCodes: stage code -> test type English name -> advice.
 */
public class StageAdviceResponse {
    private Map<String, Map<String, StageDescription>> typeCodes;

    public Map<String, Map<String, StageDescription>> getTypeCodes() {
        return typeCodes;
    }

    public void setTypeCodes(Map<String, Map<String, StageDescription>> typeCodes) {
        this.typeCodes = typeCodes;
    }
}
