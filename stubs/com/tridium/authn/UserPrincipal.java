// Stand-in for the Niagara runtime's principal of an authenticated station user.
package com.tridium.authn;

import java.security.Principal;
import java.util.Objects;

public final class UserPrincipal
  implements Principal
{
  public UserPrincipal(String name)
  {
    this.name = Objects.requireNonNull(name);
  }

  public String getName() { return name; }

  public boolean equals(Object o) { return o instanceof UserPrincipal && ((UserPrincipal)o).name.equals(name); }

  public int hashCode() { return name.hashCode(); }

  public String toString() { return "UserPrincipal[" + name + "]"; }

  private final String name;
}
