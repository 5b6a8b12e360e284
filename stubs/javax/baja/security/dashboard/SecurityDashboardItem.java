// Stand-in for the Niagara runtime's javax.baja.security.dashboard.SecurityDashboardItem: one line of the security dashboard.
package javax.baja.security.dashboard;

public class SecurityDashboardItem
{
  public SecurityDashboardItem(BSecurityItemStatus status, String summary, String description)
  {
    this.status = status;
    this.summary = summary;
    this.description = description;
  }

  public BSecurityItemStatus getStatus() { return status; }

  public String getSummary() { return summary; }

  protected void setSummary(String summary) { this.summary = summary; }

  protected void setDescription(String description) { this.description = description; }

  public String toString() { return status + ": " + summary; }

  private final BSecurityItemStatus status;
  private String summary;
  private String description;
}
