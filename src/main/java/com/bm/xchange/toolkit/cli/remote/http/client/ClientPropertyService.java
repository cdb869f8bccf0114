package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.util.Map;

/**
 * Checks option values and turns them into client properties.
 */
public interface ClientPropertyService {

    /**
     * Puts the value under the property key, or throws when the value is invalid for it.
     */
    void addOptionsToPropertyMap(String propKey, String value, Map<String, String> props) throws InvalidInputException;
}
