/*
 * Parses an HTTP User-Agent string into an ordered list of products and a list of comments, and
 * treats the first product as the primary one. The constructor strips one bracketed section and
 * one parenthesized comment group, then parses MSIE comments as products ahead of the
 * space-separated tokens. It stores the results for the accessors. The Niagara client checks
 * instead search the raw lowercased string, or a request header, for fixed markers.
 */
package javax.baja.web;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.util.Version;
import javax.servlet.http.HttpServletRequest;

public class UserAgent
{
  public UserAgent(String value)
  {
    // The raw string is saved before the local copy is edited, so toString and the Niagara checks
    // still see the brackets and comments.
    this.value = value;

    // strip out anything in []
    int bs = value.indexOf('[');
    int be = value.indexOf(']', bs);
    // Stripping happens only when '[' comes after position 0 and a ']' follows it, and only the
    // first such pair is removed.
    if (bs > 0 && be > 0)
      value = value.substring(0, bs) + value.substring(be+1);

    // Products and comments
    Vector products = new Vector();
    Vector comments = new Vector();

    // parse out comments if present
    int cs = value.indexOf('(');
    int ce = value.indexOf(')', cs);
    // Only the first parenthesized group is taken as comments; any later group stays in the value
    // and is split into products below.
    if (cs > 0 && ce > 0)
    {
      String commentList = value.substring(cs+1, ce);
      value = value.substring(0, cs) + value.substring(ce+1);

      // Parse out comments
      StringTokenizer st = new StringTokenizer(commentList, ";");
      while(st.hasMoreTokens())
      {
        // for each comment, if it is MSIE, we parse it
        // as a Product, otherwise we just store its value
        String comment = st.nextToken().trim();
        comments.addElement(comment);
        // For "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT)" the comments are compatible, MSIE
        // 8.0 and Windows NT. MSIE/8.0 is added before Mozilla/4.0, so it becomes the primary
        // product.
        if (comment.startsWith(MSIE))
        {
          try
          {
            // A comment with no space makes indexOf return -1 and substring throw; the catch below
            // reports that, as it does a version that cannot be parsed.
            int space = comment.indexOf(' ');
            String name = comment.substring(0, space);
            String verStr = comment.substring(space+1);
            Version ver = new Version(verStr);

            products.addElement(new Product(name, verStr, ver));
          }
          catch(RuntimeException e)
          {
            System.out.println("ERROR: Invalid MSIE User-Agent: " + comment);
          }
        }
      }
    }

    // Parse out spaced delimited products
    StringTokenizer st = new StringTokenizer(value, " ");
    while(st.hasMoreTokens())
    {
      products.addElement(parseProduct(st.nextToken()));
    }

    this.products = new Product[products.size()];
    products.copyInto(this.products);

    this.comments = new String[comments.size()];
    comments.copyInto(this.comments);

    // no product at all (an empty value) gives a primary product with an empty name
    this.product = this.products.length > 0 ? this.products[0] : new Product("", null, null);
  }

  /**
   * Splits a token at its first slash: "Gecko/20100101" gives the name Gecko and the version
   * string 20100101. With no slash, or a slash at index 0, the whole token is the name and both
   * version fields stay null.
   */
  public static Product parseProduct(String token)
  {
    String name = token;
    String versionString = null;
    Version version = null;

    // see if we have a name/version
    int slash = token.indexOf('/');
    if (slash > 0)
    {
      name = token.substring(0, slash);
      versionString = token.substring(slash+1);
      try
      {
        // A version that fails to parse leaves version null but keeps the version string for
        // display.
        version = new Version(versionString);
      }
      catch(RuntimeException e) {} // ignore invalid version
    }

    return new Product(name, versionString, version);
  }

//////////////////////////////////////////////////////////////////
// Products
//////////////////////////////////////////////////////////////////

  @Deprecated
  public boolean isIE()
  {
    // Only the primary product is checked, not every product in the list.
    return getProduct().isIE();
  }

  public boolean isMozilla()
  {
    return getProduct().isMozilla();
  }

  public boolean isNiagaraAxWebStart()
  {
    // The markers are lowercase, so lowercasing the value makes the match case-insensitive.
    return value.toLowerCase().contains(AX_WEBSTART);
  }

  public static boolean isNiagaraAxWebStart(HttpServletRequest req)
  {
    return hasUserAgent(req, AX_WEBSTART);
  }

  public boolean isNiagara4WebStart()
  {
    return value.toLowerCase().contains(N4_WEBSTART);
  }

  public static boolean isNiagara4WebStart(HttpServletRequest req)
  {
    return hasUserAgent(req, N4_WEBSTART);
  }

  public boolean isNiagaraWebLauncher()
  {
    return value.toLowerCase().contains(NIAGARA_WEB_LAUNCHER);
  }

  public static boolean isNiagaraWebLauncher(HttpServletRequest req)
  {
    return hasUserAgent(req, NIAGARA_WEB_LAUNCHER);
  }
  
//////////////////////////////////////////////////////////////////
// Static Utils
//////////////////////////////////////////////////////////////////

  private static boolean hasUserAgent(HttpServletRequest req, String agentId)
  {
    String header = req.getHeader("User-Agent");
    // A request without a User-Agent header counts as no match.
    return (header != null) ? header.toLowerCase().contains(agentId) : false;
  }

//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////

  public Product getProduct()
  {
    return product;
  }

  public Product[] getProducts()
  {
    return products;
  }

  public String[] getComments()
  {
    return comments;
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public String toString()
  {
    return value;
  }

  public void dump()
  {
    System.out.println("User-Agent: " + value);
    System.out.println("  Primary Product: " + product);
    System.out.println("  Products:");
    for(int i=0; i<products.length; ++i)
    {
      System.out.println("    " + products[i]);
    }
    System.out.println("  Comments:");
    for(int i=0; i<comments.length; ++i)
    {
      System.out.println("    " + comments[i]);
    }
  }

//////////////////////////////////////////////////////////////////
// Product
//////////////////////////////////////////////////////////////////

  public static class Product
  {
    public Product(String name, String versionString, Version version)
    {
      this.name = name;
      this.versionString = versionString;
      this.version = version;
    }

    @Deprecated
    public boolean isIE() { return name.equals(MSIE); }
    public boolean isMozilla() { return name.equals(MOZILLA);  }

    public String toString()
    {
      // Uses the version text, so a product whose version failed to parse still prints it.
      if (versionString == null)
        return name;
      else
        return name + "/" + versionString;
    }

    public final String name;
    public final String versionString;
    public final Version version;
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  public static final String MSIE        = "MSIE";
  public static final String MOZILLA     = "Mozilla";
  
  private static final String AX_WEBSTART = "niagaraax/webstart";
  private static final String N4_WEBSTART = "niagara4/webstart";
  private static final String NIAGARA_WEB_LAUNCHER = "niagara/weblauncher";
  
  /**
   * The unedited User-Agent string as passed to the constructor.
   */
  private String value;
  private Product    product;
  private Product[]  products;
  private String[]   comments;
}
