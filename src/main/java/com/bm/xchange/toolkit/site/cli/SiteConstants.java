/*
 * Holds the string constants of a command-line site registration tool: its two command aliases, a
 * long and a short spelling for each option, and the messages shown to the user. Each message ends
 * in %n and some take %s arguments, so they are java.util.Formatter patterns, not plain text.
 */
package com.bm.xchange.toolkit.site.cli;

public final class SiteConstants {

  /**
   * Private so the final class, which has only static members, cannot be instantiated.
   */
  private SiteConstants() {
  }

  public static final String SITE_PRIMARY_ALIAS = "cpq-site-tool";

  public static final String SITE_SECONDARY_ALIAS = "site";

  /**
   * Each option has a long form and a one-letter short form, kept as a pair on neighbouring lines.
   */
  public static final String FORCE_OPTION = "--force-update";
  public static final String FORCE_OPTION_SHORT = "-f";

  public static final String REGISTER_OPTION = "--register";
  public static final String REGISTER_OPTION_SHORT = "-r";

  public static final String NAME_OPTION = "--name";
  public static final String NAME_OPTION_SHORT = "-n";

  public static final String LIST_OPTION = "--list";
  public static final String LIST_OPTION_SHORT = "-l";

  public static final String DEREGISTER_OPTION = "--deregister";
  public static final String DEREGISTER_OPTION_SHORT = "-d";

  public static final String MISSING_HOST = "Missing host.%n";

  public static final String MISSING_NAME = "Missing name.%n";

  public static final String INVALID_INPUT = "Invalid Input.%n";

  /**
   * The single %s takes all the invalid property names as one string that is already joined.
   */
  public static final String INVALID_VALUES_MULITPLE = "Following properties in config file have invalid values: %s%n";

  public static final String UNEXPECTED_ERROR = "Unexpected error occurred:[%s].%n";

  public static final String SITE_HELP = "Please check site tool help for more details.%n";

  /**
   * Takes two arguments, the clashing options: "--list" and "--register" give "--list and
   * --register cannot be used in the same execution." plus a line separator.
   */
  public static final String MIXED_OPTIONS = "%s and %s cannot be used in the same execution.%n";

  /**
   * The [-f] in this text repeats FORCE_OPTION_SHORT, so changing that constant leaves this
   * message out of date.
   */
  public static final String CONFIGURATION_EXISTS_MESSAGE =
      "Site already registered with this name. Please use force option [-f] to override.%n";

  public static final String REGISTRATION_SUCCESSFUL = "Registration Successful.%n";

  public static final String CONFIGURATION_COMPLETED = "OAuth Properties configured successfully for the host.%n";

  public static final String EXECUTION_CANCELLED = "Command Execution cancelled.%n";

  public static final String REGISTRATION_CANCELLED = "Registration cancelled.%n";

  public static final String CONFIGURATION_NOT_FOUND = "Configuration not found.%n";

  /**
   * The %s is the name the host is already registered under.
   */
  public static final String DUPLICATE_HOST = "Host already registered with name %s.%n";

  public static final String DELETED_SITE = "Deleted existing site properties with name %s.%n";

  public static final String SITE_REGISTRATION_REQUIRED = "No site is registered. Please run 'site' tool to register site.%n";

  public static final String UPDATE_CANCELLED = "Update cancelled.%n";

  public static final String DEREGISTRATION_CANCELLED = "Deregistration cancelled.%n";

  public static final String DEREGISTRATION_SUCCESSFUL = "Site details deregistered succesfully.%n";

  public static final String SITE_NOT_REGISTERED = "No site is registered with given name.%n";

  public static final String ACTION_NOT_ALLOWED = "You cannot perform this action on default site.%n";

}
