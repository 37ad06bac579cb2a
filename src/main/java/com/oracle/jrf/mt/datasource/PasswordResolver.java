package com.oracle.jrf.mt.datasource;

/**
 * Resolves the actual password for a given password.
 */
public interface PasswordResolver {

  /**
   * System property naming the resolver class that DataSourceObjectFactory loads.
   */
  String PASSWORD_RESOLVER_PROPERTY =
    "com.oracle.jrf.mt.datasource.password-resolver";

  /**
   * Get the characters that represent the given resolved password.
   * @param password The password to resolve.
   * @return The characters that represent the given resolved password.
   */
  public char[] getResolvedPassword(char[] password);
}
