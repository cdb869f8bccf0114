/*
 * Implements the site operations on top of a file system and a property service. OAuth files are
 * found by scanning the configuration directory for names containing the OAuth suffix, and a site
 * is valid when its derived file name is among them. Options are mapped to property keys and
 * checked through the property service. Rejected values are collected so that one failure reports
 * all of them together.
 */
package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.InvalidValueException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.site.cli.SiteConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SiteClientImpl implements SiteClient {

    private final ClientPropertyService propertyService;
    private final FileSystem fileSystem;
    /**
     * These options control the command and supply no property, so they are skipped before mapping
     * and never reach the property service.
     */
    private static final Set<String> SKIPPABLE_OPTIONS = Set.of("--verbose", "-v", SiteConstants.FORCE_OPTION, SiteConstants.FORCE_OPTION_SHORT, SiteConstants.REGISTER_OPTION, SiteConstants.REGISTER_OPTION_SHORT);

    public SiteClientImpl(ClientPropertyService propertyService, FileSystem filesystem) {
        this.propertyService = Objects.requireNonNull(propertyService);
        fileSystem = Objects.requireNonNull(filesystem);
    }

    @Override
    public List<Path> getAuthFileList(BootstrapConf bootstrapConf) throws IOException {
		Stream<Path> list = fileSystem.list(bootstrapConf.getConfFileDirectory());
		// The match is on a substring, not a suffix, so both the bare default file and prefixed
		// site files such as prod.oauth.properties are returned. They come back in the order the
		// file system lists them.
		List<Path> authFileList = list.filter(f -> f.getFileName().toString().contains(OAUTH_EXT))
				.collect(Collectors.toList());
        return authFileList;
    }

    @Override
    public boolean isValidSite(String siteName, BootstrapConf bootstrapConf) throws IOException {
        // The reserved name maps to the bare suffix file; any other name, such as prod, must match
        // prod.oauth.properties exactly.
        String validFileName = siteName.equals("_default") ? OAUTH_EXT : siteName + "." + OAUTH_EXT;
        return getAuthFileList(bootstrapConf).stream()
                .anyMatch(oauth -> oauth.getFileName().toString().equals(validFileName));
    }

    private static final String OAUTH_EXT = "oauth.properties";
    @Override
    public Map<String, String> readPropertiesFromOptions(ProgramInput inputForOptions) throws FatalCommandException {
        Map<String, String> props = new HashMap<>();
        List<InvalidValueException> exceptions = new ArrayList<>();
        Map<String, String> option2prop = getOptionKeyUserPropKeyMap();
        Map<String, String> options = inputForOptions.getOptions();

        // Options missing from the mapping are dropped without error. Mapped ones are passed with
        // props to addOptionsToPropertyMap, and an InvalidInputException is recorded rather than
        // rethrown so the remaining options are still checked.
        for (String optionKey : options.keySet()) {
            if (SKIPPABLE_OPTIONS.contains(optionKey)) {
                continue;
            }
            String propKey = option2prop.get(optionKey);
            String value = options.get(optionKey);
            try {
                if (option2prop.containsKey(optionKey)) {
                    propertyService.addOptionsToPropertyMap(propKey, value, props);
                }
            } catch (InvalidInputException e) {
                exceptions.add(new InvalidValueException(propKey, value));
            }
        }

        // All recorded failures become one USER_ERROR whose printer writes the generic
        // invalid-input line and then the combined message.
        if (exceptions.size() > 0) {
            throw new FatalCommandException(ReturnCode.USER_ERROR, (console) -> {
                console.printf(SiteConstants.INVALID_INPUT);
                console.printf("%s", getMessage(exceptions));
            });
        }

        return props;
    }

    /**
     * Long and short forms share one property key, so --host and -h both feed host.name; the map
     * is rebuilt on each call.
     */
    private Map<String, String> getOptionKeyUserPropKeyMap() {
        Map<String, String> optionProp = new HashMap<>();
        optionProp.put("--host", "host.name");
        optionProp.put("-h", "host.name");
        optionProp.put("--remote-protocol", "remote.protocol");
        optionProp.put(SiteConstants.NAME_OPTION, "client.name");
        optionProp.put(SiteConstants.NAME_OPTION_SHORT, "client.name");
        return optionProp;
    }

    private String getMessage(List<InvalidValueException> exceptions) {
        // Returns null for an empty list, although the only caller runs it only after at least one
        // failure was recorded.
        if (exceptions.isEmpty()) {
            return null;
        }


        // Several failures are joined in list order inside brackets. The separator test compares
        // by reference with the last element, so failures A, B and C give [A, B, C].
        if (exceptions.size() > 1) {
          StringBuilder message = new StringBuilder("[");
          exceptions.stream().forEachOrdered((ex) -> {
            message.append(ex.formatPropertyValue())
              .append(ex != exceptions.get(exceptions.size() - 1) ? ", " : "");
          });
          message.append("]");

          return String.format(
            SiteConstants.INVALID_VALUES_MULITPLE,
            message.toString());
        }

        InvalidValueException ex = exceptions.get(0);
        // A single failure gives one sentence, for example: abc is an invalid value for host.name.
        return String.format("%s is an invalid value for %s.%n", ex.getInvalidValue(), ex.getProperty());
    }

}
