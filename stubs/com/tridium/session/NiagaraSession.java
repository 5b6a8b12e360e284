// Stand-in for the Niagara runtime's com.tridium.session.NiagaraSession: a station session with a super id and a pausable timeout.
package com.tridium.session;

public interface NiagaraSession
{
  /** The id under which the SessionManager keeps the session's authenticated Subject. */
  String getSuperId();

  /** Stops the session from timing out until resumeSessionTimeout is called with the returned token. */
  Object pauseSessionTimeout();

  void resumeSessionTimeout(Object token);
}
