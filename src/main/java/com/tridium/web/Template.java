/*
 * Reads template text from a file named by an ord and substitutes "$key" tokens with values from a
 * map. The ord overloads first fetch the text, optionally storing it per ord in a shared
 * concurrent map, then hand it to the string overload for substitution.
 */
package com.tridium.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.naming.BOrd;

/**
 * Template utilities for controllers and tools.
 *
 */
public final class Template
{
  private Template() {}

  /**
   * Read the template text from a file.
   * Template looks like: "$widthNum and $mass"
   */
  public static String process(BOrd templateFile) throws UnsupportedEncodingException, IOException
  {
    return process(templateFile, false);
  }

  public static String process(BOrd templateFile, boolean cache) throws UnsupportedEncodingException, IOException
  {
    // A cached entry is returned even when cache is false, so once any caller caches an ord, later
    // reads skip the file.
    if (ordToTemplateMap.containsKey(templateFile))
    {
      return ordToTemplateMap.get(templateFile);
    }

    BIFile file = (BIFile)templateFile.get();
    String template = new String(BajaFileUtil.read(file.getInputStream(), file.getSize()), "UTF-8");
    if(cache)
    {
      ordToTemplateMap.put(templateFile, template);
    }
    return template;
  }

  public static String process(Map<String, String> map, BOrd templateFile) throws UnsupportedEncodingException, IOException
  {
    return process(map, process(templateFile));
  }

  public static String process(Map<String, String> map, BOrd templateFile, boolean cache) throws UnsupportedEncodingException, IOException
  {
    return process(map, process(templateFile, cache));
  }

  /**
   * Replace each "$key" in the content with its value from the map;
   * keys without a value are left as they are.
   */
  public static String process(Map<String, String> map, String content)
  {
    StringBuffer buff = new StringBuffer();
    Matcher m = replacePattern.matcher(content);
    while(m.find())
    {
      // An empty replacement copies the text before the match, so values appended next are taken
      // literally and "$" or "\" in them is never read as a group reference.
      m.appendReplacement(buff, "");
      String key = m.group(1);
      String entry = key == null ? "$"+key : map.get(m.group(1));
      buff.append(entry == null ? "$"+key : entry);
    }
    m.appendTail(buff);
    return buff.toString();
  }

  /**
   * Keys are ASCII letters and digits, so "$widthNum." yields key "widthNum" and keeps the dot.
   */
  private final static Pattern replacePattern = Pattern.compile("\\$([a-zA-Z0-9]+)");
  private static final Map<BOrd, String> ordToTemplateMap = new ConcurrentHashMap<>();
}
