package com.quatero.businessgoal.utils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.folioreader.model.HighLight;

/** A highlight of the bundled highlights file, as Jackson reads it. */
public class HighlightData implements HighLight {

    /**
     * Jackson fills these private fields through the annotations, since there are no setters.
     */
    @JsonProperty
    private String uuid;
    @JsonProperty
    private String content;

    @Override
    public String getUUID() {
        return uuid;
    }
}
