// Stand-in for the Niagara runtime's javax.baja.registry.TypeInfo: registry information about a type.
package javax.baja.registry;

import javax.baja.agent.AgentList;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class TypeInfo
{
  public TypeInfo(Type type)
  {
    this.type = type;
  }

  public Type getType() { return type; }

  public boolean is(Type t) { return type.is(t); }

  public boolean isAbstract() { return type.isAbstract(); }

  public BObject getInstance() { return type.getInstance(); }

  public AgentList getAgents() { return Sys.getRegistry().getAgents(this); }

  public String toString() { return type.toString(); }

  private final Type type;
}
