// Stand-in for the Niagara runtime's com.tridium.session.SessionManager: the station's super session ids and their authenticated Subjects.
package com.tridium.session;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.security.auth.Subject;

public final class SessionManager
{
  private SessionManager() {}

  /** Keeps the Subject under a new random super id, which is returned. */
  public static String registerAuthenticatedSubject(Subject subject)
  {
    if (subject == null) throw new NullPointerException("subject");
    byte[] id = new byte[32];
    RANDOM.nextBytes(id);
    String superId = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    SUBJECTS.put(superId, subject);
    return superId;
  }

  /** The Subject registered under the super id, or null. */
  public static Subject getAuthenticatedSubjectFromSession(String superId)
  {
    return superId == null ? null : SUBJECTS.get(superId);
  }

  /** Forgets the super id and its Subject. */
  public static void removeSession(String superId)
  {
    if (superId != null) SUBJECTS.remove(superId);
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, Subject> SUBJECTS = new ConcurrentHashMap<>();
}
