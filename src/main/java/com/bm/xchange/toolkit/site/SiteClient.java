/*
 * Declares the site operations the command line relies on: turning command options into site
 * properties, listing the OAuth property files in the configuration directory, and checking
 * whether a named site owns such a file.
 */
package com.bm.xchange.toolkit.site;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface SiteClient {

	Map<String, String> readPropertiesFromOptions(ProgramInput inputForOptions) throws FatalCommandException;

    List<Path> getAuthFileList(BootstrapConf bootstrapConf) throws IOException ;

    boolean isValidSite(String siteName, BootstrapConf bootstrapConf) throws IOException;

}
