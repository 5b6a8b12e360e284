// Stand-in for the Niagara runtime's javax.baja.agent.AgentFilter: chooses agents from a list.
package javax.baja.agent;

public abstract class AgentFilter
{
  public abstract boolean include(AgentInfo agent);
}
