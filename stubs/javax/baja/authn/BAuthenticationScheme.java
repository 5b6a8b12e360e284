// Stand-in for the Niagara runtime's javax.baja.authn.BAuthenticationScheme: a way of authenticating users, kept in the authentication service's scheme folder.
package javax.baja.authn;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAuthenticationScheme
  extends BComponent
{
  /** The scheme's name: its slot name in the scheme folder, or its default name when not in one. */
  public String getName()
  {
    String name = super.getName();
    return name != null ? name : getDefaultSchemeName();
  }

  /** The name the scheme has when it is not in a folder (the type name unless a subclass says otherwise). */
  public String getDefaultSchemeName()
  {
    return getType().getTypeName();
  }

  /** A readable name: the scheme name split at its capitals ("DigestScheme" -> "Digest Scheme"). */
  public String getDisplayName(Context cx)
  {
    String name = getName();
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);
      if (i > 0 && Character.isUpperCase(ch) && Character.isLowerCase(name.charAt(i - 1))) s.append(' ');
      s.append(ch);
    }
    return s.toString();
  }

  /** True for schemes that authenticate against another system (their login forms are offered in turn). */
  public boolean isRemote()
  {
    return false;
  }

  /**
   * A new instance of the first agent registered on this scheme's type whose class
   * is an agentClass, or null when there is none.
   */
  public <T> T getAgentOn(Class<T> agentClass)
  {
    AgentList agents = Sys.getRegistry().getAgents(getType().getTypeInfo());
    for (int i = 0; i < agents.size(); i++)
    {
      AgentInfo info = agents.get(i);
      Class<?> cls = info.getAgentType().getType().getTypeClass();
      if (agentClass.isAssignableFrom(cls)) return agentClass.cast(info.getInstance());
    }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);
}
