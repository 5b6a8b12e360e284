// Stand-in for the Niagara runtime's javax.baja.nre.annotations.AgentOn: the type specs an agent is registered on.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AgentOn
{
  String[] types();
}
