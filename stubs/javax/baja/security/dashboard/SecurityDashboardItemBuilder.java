// Stand-in for the Niagara runtime's javax.baja.security.dashboard.SecurityDashboardItemBuilder: makes dashboard items with lexicon texts.
package javax.baja.security.dashboard;

import javax.baja.util.Lexicon;

/**
 * Makes the items of a provider; summary and description keys are looked up
 * in the lexicon of the provider's module (the web lexicon when unknown),
 * arguments (as strings) filled in by Lexicon.getText.
 */
public class SecurityDashboardItemBuilder
{
  public SecurityDashboardItemBuilder(BISecurityDashboardItemProvider provider)
  {
    String module = null;
    try
    {
      module = provider.getType().getModuleName();
    }
    catch (RuntimeException ignore)
    {
    }
    this.module = module == null || module.equals("baja") ? "web" : module;
  }

  public Item make(BSecurityItemStatus status) { return new Item(status); }

  public Item makeInfo() { return make(BSecurityItemStatus.securityStatusInfo); }

  public Item makeWarning() { return make(BSecurityItemStatus.securityStatusWarning); }

  public Item makeOk(String summaryKey, String descriptionKey)
  {
    return make(BSecurityItemStatus.securityStatusOK).withSummary(summaryKey).withDescription(descriptionKey);
  }

  public Item makeWarning(String summaryKey, String descriptionKey)
  {
    return makeWarning().withSummary(summaryKey).withDescription(descriptionKey);
  }

  String text(String key, Object[] args)
  {
    Object[] strings = null;
    if (args != null && args.length > 0)
    {
      strings = new Object[args.length];
      for (int i = 0; i < args.length; i++) strings[i] = String.valueOf(args[i]);
    }
    return Lexicon.make(module).getText(key, strings);
  }

  /** An item being built: its texts are set from lexicon keys. */
  public class Item
    extends SecurityDashboardItem
  {
    Item(BSecurityItemStatus status)
    {
      super(status, "", "");
    }

    public Item withSummary(String lexKey, Object... args)
    {
      setSummary(text(lexKey, args));
      return this;
    }

    public Item withDescription(String lexKey, Object... args)
    {
      setDescription(text(lexKey, args));
      return this;
    }
  }

  private final String module;
}
