package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;

import java.util.Map;

/**
 * A host must be given without its protocol; a remote protocol must be http or https.
 */
public class ClientPropertyServiceImpl implements ClientPropertyService {

    @Override
    public void addOptionsToPropertyMap(String propKey, String value, Map<String, String> props) throws InvalidInputException {
        // && binds tighter than ||, so each key is checked only against its own rule. Keys other
        // than these two are stored unchecked.
        if ("host.name".equals(propKey) && (value.isBlank() || value.contains("://"))
                || "remote.protocol".equals(propKey) && !HttpParamManager.PROTOCOLS.contains(value)) {
            throw new InvalidInputException(value + " is an invalid value for " + propKey);
        }
        props.put(propKey, value);
    }
}
