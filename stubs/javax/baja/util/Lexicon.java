// Stand-in for the Niagara runtime's javax.baja.util.Lexicon: a module's localized texts.
package javax.baja.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Context;
import javax.baja.xml.XWriter;

/**
 * Reads the classpath resource lexicon/&lt;module&gt;.properties (UTF-8), overridden by
 * lexicon/&lt;module&gt;_&lt;language&gt;.properties when there is one. In texts given
 * arguments, {0}, {1}... are replaced (java.text.MessageFormat; an apostrophe is literal).
 */
public final class Lexicon
{
  public static Lexicon make(String module) { return make(module, (String)null); }

  public static Lexicon make(String module, Locale locale)
  {
    return make(module, locale == null ? null : locale.getLanguage());
  }

  public static Lexicon make(String module, Context cx)
  {
    return make(module, cx == null ? null : cx.getLanguage());
  }

  public static Lexicon make(String module, String language)
  {
    String lang = language == null || language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    return CACHE.computeIfAbsent(module + "_" + lang, k -> new Lexicon(module, lang));
  }

  private Lexicon(String module, String language)
  {
    this.module = module;
    this.language = language;
    load("lexicon/" + module + ".properties");
    load("lexicon/" + module + "_" + language + ".properties");
  }

  private void load(String resource)
  {
    ClassLoader cl = Lexicon.class.getClassLoader();
    try (InputStream in = cl == null ? ClassLoader.getSystemResourceAsStream(resource) : cl.getResourceAsStream(resource))
    {
      if (in == null)
        return;
      try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
        props.load(r);
      }
    }
    catch (IOException e)
    {
      throw new java.io.UncheckedIOException("Cannot read " + resource, e);
    }
  }

  /** The text, or the key itself when there is none. */
  public String get(String key) { return get(key, key); }

  public String get(String key, String def) { return props.getProperty(key, def); }

  public String getHtmlSafe(String key) { return html(get(key)); }

  public String getHtmlSafe(String key, String def) { return html(get(key, def)); }

  /** The text with its {n} replaced by the arguments. */
  public String getText(String key, Object[] args)
  {
    String text = get(key);
    if (args == null || args.length == 0)
      return text;
    return new MessageFormat(text.replace("'", "''"), Locale.forLanguageTag(language)).format(args);
  }

  public String getHtmlSafeText(String key) { return html(getText(key, null)); }

  public String getHtmlSafeText(String key, Object[] args) { return html(getText(key, args)); }

  private static String html(String s) { return XWriter.safeToString(s, false); }

  public String toString() { return "Lexicon " + module + "_" + language; }

  private static final Map<String, Lexicon> CACHE = new ConcurrentHashMap<>();

  private final String module;
  private final String language;
  private final Properties props = new Properties();
}
