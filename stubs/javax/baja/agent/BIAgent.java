// Stand-in for the Niagara runtime's javax.baja.agent.BIAgent: a type registered as an agent on other types.
package javax.baja.agent;

import javax.baja.sys.BInterface;

public interface BIAgent
  extends BInterface
{
}
