// Stand-in for the Niagara runtime's javax.baja.agent.AgentList: an ordered list of agents.
package javax.baja.agent;

import java.util.ArrayList;
import java.util.List;

public class AgentList
{
  public AgentList(List<AgentInfo> agents)
  {
    this.agents = new ArrayList<>(agents);
  }

  public int size() { return agents.size(); }

  public AgentInfo get(int index) { return agents.get(index); }

  public AgentInfo[] list() { return agents.toArray(new AgentInfo[0]); }

  private final List<AgentInfo> agents;
}
