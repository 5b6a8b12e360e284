// Stand-in for the Niagara runtime's com.tridium.authn.LoginFailureCause: why a login failed, with an English title and message.
package com.tridium.authn;

import java.util.Locale;

public enum LoginFailureCause
{
  GENERIC("Login failed", "Unable to log in."),
  SESSION_TIMEOUT("Session timed out", "Your session has expired. Please log in again."),
  INVALID_CREDENTIALS("Login failed", "Invalid user name or password."),
  ACCOUNT_LOCKED("Account locked", "The account is locked. Try again later or contact your administrator."),
  ACCOUNT_DISABLED("Account disabled", "The account is disabled. Contact your administrator."),
  ACCOUNT_EXPIRED("Account expired", "The account has expired. Contact your administrator."),
  PASSWORD_EXPIRED("Password expired", "The password has expired and must be changed."),
  INVALID_SCHEME("Login failed", "The authentication scheme is not valid for this user.");

  LoginFailureCause(String title, String message)
  {
    this.title = title;
    this.message = message;
  }

  /** The title of the failure (English whatever the locale). */
  public String getDefaultFailureTitle(Locale locale) { return title; }

  /** The explanation of the failure (English whatever the locale). */
  public String getDefaultFailureMessage(Locale locale) { return message; }

  private final String title;
  private final String message;
}
