// Stand-in for the Niagara runtime's javax.baja.agent.AgentInfo: one registered agent.
package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;

public class AgentInfo
{
  public AgentInfo(TypeInfo agentType)
  {
    this.agentType = agentType;
  }

  public TypeInfo getAgentType() { return agentType; }

  public BObject getInstance() { return agentType.getInstance(); }

  public String getAgentId() { return agentType.toString(); }

  /**
   * The application the agent belongs to; none in the stand-in.
   */
  public String getAppName() { return null; }

  public String toString() { return getAgentId(); }

  private final TypeInfo agentType;
}
