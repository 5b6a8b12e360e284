package javax.baja.web;

import javax.baja.agent.AgentInfo;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWebProfile is a web profile: the kind of user interface a user gets
 * in the browser, which decides the views that are offered.
 */
@NiagaraType
public interface BIWebProfile
  extends BInterface
{
  /**
   * Return true if the view described by the agent may be shown for the
   * target in this profile.
   */
  boolean hasView(BObject target, AgentInfo agentInfo);

  /**
   * The names of the applications whose views this profile shows.
   */
  String[] getAppNames();

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIWebProfile.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
