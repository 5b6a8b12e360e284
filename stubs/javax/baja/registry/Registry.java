// Stand-in for the Niagara runtime's javax.baja.registry.Registry: the types and agents that the modules declare.
package javax.baja.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads every classpath resource "module-include.xml" (a module's own) and "javax/baja/module-include.xml"
 * (the stand-in's): &lt;module name="m"&gt;&lt;type name="N" class="c"&gt;&lt;agent on="m:T"/&gt;&lt;/type&gt;&lt;/module&gt;.
 * The agents of a declared class's @NiagaraType(agent=...) are registered too.
 */
public final class Registry
{
  public Registry()
  {
    for (String resource : new String[] { "javax/baja/module-include.xml", "module-include.xml" })
    {
      try
      {
        Enumeration<URL> urls = loader().getResources(resource);
        while (urls.hasMoreElements()) read(urls.nextElement());
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot read " + resource, e);
      }
    }
  }

  private void read(URL url) throws Exception
  {
    try (InputStream in = url.openStream())
    {
      Element module = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      String moduleName = module.getAttribute("name");
      NodeList types = module.getElementsByTagName("type");
      for (int i = 0; i < types.getLength(); i++)
      {
        Element t = (Element)types.item(i);
        String spec = moduleName + ":" + t.getAttribute("name");
        String cls = t.getAttribute("class");
        classBySpec.put(spec, cls);
        specByClass.put(cls, spec);
        NodeList agents = t.getElementsByTagName("agent");
        for (int j = 0; j < agents.getLength(); j++)
          agentsOn.add(new String[] { cls, ((Element)agents.item(j)).getAttribute("on") });
      }
    }
  }

  /**
   * The spec of a class: the declared one, else "baja:" and the class name without its B prefix.
   */
  public String specOf(Class<?> cls)
  {
    String spec = specByClass.get(cls.getName());
    if (spec != null) return spec;
    String name = cls.getSimpleName();
    if (name.length() > 1 && name.charAt(0) == 'B' && Character.isUpperCase(name.charAt(1))) name = name.substring(1);
    return "baja:" + name;
  }

  public TypeInfo getType(String spec)
  {
    Class<?> cls = load(classBySpec.get(spec));
    return cls == null ? null : Sys.loadType(cls).getTypeInfo();
  }

  /**
   * All declared types that are the given type or extend it.
   */
  public TypeInfo[] getTypes(TypeInfo base)
  {
    List<TypeInfo> result = new ArrayList<>();
    for (String name : classBySpec.values())
    {
      Class<?> cls = load(name);
      if (cls != null && base.getType().getTypeClass().isAssignableFrom(cls))
        result.add(Sys.loadType(cls).getTypeInfo());
    }
    return result.toArray(new TypeInfo[0]);
  }

  /**
   * The agents registered on the type or on any of its supertypes.
   */
  public AgentList getAgents(TypeInfo on)
  {
    Set<String> specs = new LinkedHashSet<>();
    collectSpecs(on.getType().getTypeClass(), specs);
    List<AgentInfo> agents = new ArrayList<>();
    for (String[] agent : allAgents())
    {
      Class<?> cls = load(agent[0]);
      if (cls != null && specs.contains(agent[1]))
        agents.add(new AgentInfo(Sys.loadType(cls).getTypeInfo()));
    }
    return new AgentList(agents);
  }

  private void collectSpecs(Class<?> cls, Set<String> specs)
  {
    if (cls == null || cls == Object.class) return;
    specs.add(specOf(cls));
    collectSpecs(cls.getSuperclass(), specs);
    for (Class<?> i : cls.getInterfaces()) collectSpecs(i, specs);
  }

  private synchronized List<String[]> allAgents()
  {
    if (allAgents == null)
    {
      List<String[]> list = new ArrayList<>(agentsOn);
      for (String name : classBySpec.values())
      {
        Class<?> cls = load(name);
        NiagaraType nt = cls == null ? null : cls.getAnnotation(NiagaraType.class);
        if (nt == null) continue;
        for (AgentOn on : nt.agent())
          for (String spec : on.types()) list.add(new String[] { name, spec });
      }
      allAgents = list;
    }
    return allAgents;
  }

  private static Class<?> load(String name)
  {
    if (name == null) return null;
    try
    {
      return Class.forName(name, false, loader());
    }
    catch (ClassNotFoundException | LinkageError e)
    {
      return null;
    }
  }

  private static ClassLoader loader()
  {
    ClassLoader cl = Registry.class.getClassLoader();
    return cl != null ? cl : ClassLoader.getSystemClassLoader();
  }

  private final Map<String, String> classBySpec = new LinkedHashMap<>();
  private final Map<String, String> specByClass = new LinkedHashMap<>();
  private final List<String[]> agentsOn = new ArrayList<>();
  private List<String[]> allAgents;
}
