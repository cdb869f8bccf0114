package com.bm.xchange.toolkit.cli.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The command line split into options, written {@code -n=eu}, {@code --host=abc.com} or
 * {@code -r}, and the bare arguments between them. A flag's value is the empty string.
 */
public class ProgramInput {

    private final Map<String, String> options = new LinkedHashMap<>();
    private int numArguments;

    public ProgramInput(String... args) {
        for (String arg : args) {
            // A lone "-" counts as a bare argument, not as an option.
            if (arg.startsWith("-") && arg.length() > 1) {
                int equals = arg.indexOf('=');
                // Only the first '=' splits, so -k=a=b gives value a=b. A repeated option keeps
                // its first position but takes its last value.
                options.put(equals < 0 ? arg : arg.substring(0, equals), equals < 0 ? "" : arg.substring(equals + 1));
            } else {
                // Bare arguments are only counted; their text is not kept.
                numArguments++;
            }
        }
    }

    public Map<String, String> getOptions() {
        return Collections.unmodifiableMap(options);
    }

    /**
     * True when any of the given spellings of an option was given.
     */
    public boolean isOptionEnabled(String... names) {
        return Arrays.stream(names).anyMatch(options::containsKey);
    }

    /**
     * The value of the first of the given spellings that was given.
     */
    public Optional<String> getOptionValue(String... names) {
        return Arrays.stream(names).filter(options::containsKey).map(options::get).findFirst();
    }

    public int getNumArguments() {
        return numArguments;
    }
}
