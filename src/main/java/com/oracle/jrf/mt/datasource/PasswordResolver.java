package com.oracle.jrf.mt.datasource;

/**
 * Resolves the actual password for a given password.
 */
public interface PasswordResolver {

  /**
   * Interface fields are implicitly public static final, so callers read this as
   * PasswordResolver.PASSWORD_RESOLVER_PROPERTY.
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
