// Stand-in for the Niagara runtime's javax.baja.sys.BComplex: a value made of named property slots.
package javax.baja.sys;

import java.lang.StackWalker.Option;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Slot values live in a map built on first use from the class's static Property fields, superclass
 * first, with each complex default deep-copied and given this as its parent. Unlike Niagara,
 * setting a value here fires no property-changed event, even when the component is mounted in a
 * space.
 */
public abstract class BComplex
  extends BValue
{

////////////////////////////////////////////////////////////////
// Slot declaration
////////////////////////////////////////////////////////////////

  protected static Property newProperty(int flags, boolean defaultValue, BFacets facets)
  {
    return new Property(WALKER.getCallerClass(), null, flags, BBoolean.make(defaultValue), facets);
  }

  protected static Property newProperty(int flags, int defaultValue, BFacets facets)
  {
    return new Property(WALKER.getCallerClass(), null, flags, BInteger.make(defaultValue), facets);
  }

  protected static Property newProperty(int flags, String defaultValue, BFacets facets)
  {
    return new Property(WALKER.getCallerClass(), null, flags, BString.make(defaultValue), facets);
  }

  protected static Property newProperty(int flags, BValue defaultValue, BFacets facets)
  {
    return new Property(WALKER.getCallerClass(), null, flags, defaultValue, facets);
  }

  protected static Action newAction(int flags, BFacets facets)
  {
    return new Action(WALKER.getCallerClass(), flags, facets);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BValue get(Property prop)
  {
    return slots().get(prop);
  }

  public BValue get(String name)
  {
    Property prop = getProperty(name);
    return prop == null ? null : get(prop);
  }

  public void set(Property prop, BValue value)
  {
    set(prop, value, null);
  }

  public void set(String name, BValue value)
  {
    set(getProperty(name), value, null);
  }

  public void set(Property prop, BValue value, Context cx)
  {
    Map<Property, BValue> slots = slots();
    if (!slots.containsKey(prop))
      throw new IllegalArgumentException("Not a property of " + getType() + ": " + prop);
    // A BComplex value is re-parented here without any check, whereas Niagara refuses a value that
    // already has a parent.
    adopt(prop, value);
    slots.put(prop, value);
    changed(prop, cx);
  }

  public boolean getBoolean(Property prop) { return ((BBoolean)get(prop)).getBoolean(); }
  public void setBoolean(Property prop, boolean v) { set(prop, BBoolean.make(v), null); }
  public void setBoolean(Property prop, boolean v, Context cx) { set(prop, BBoolean.make(v), cx); }

  public String getString(Property prop) { return get(prop).toString(); }
  public void setString(Property prop, String v) { set(prop, BString.make(v), null); }
  public void setString(Property prop, String v, Context cx) { set(prop, BString.make(v), cx); }

  public int getInt(Property prop) { return ((BInteger)get(prop)).getInt(); }
  public void setInt(Property prop, int v) { set(prop, BInteger.make(v), null); }
  public void setInt(Property prop, int v, Context cx) { set(prop, BInteger.make(v), cx); }

  public Property getProperty(String name)
  {
    for (Property p : slots().keySet())
      if (p.getName().equals(name)) return p;
    return null;
  }

  public Property[] getPropertiesArray()
  {
    return slots().keySet().toArray(new Property[0]);
  }

  public Property[] getDynamicPropertiesArray()
  {
    return slots().keySet().stream().filter(Slot::isDynamic).toArray(Property[]::new);
  }

  public SlotCursor<Property> getProperties()
  {
    return new SlotCursor<>(this, getPropertiesArray());
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> kids = new ArrayList<>();
    for (BValue v : slots().values())
      if (cls.isInstance(v)) kids.add((T)v);
    return kids.toArray((T[])Array.newInstance(cls, kids.size()));
  }

  public BComplex getParent() { return parent; }

  public Property getPropertyInParent() { return propInParent; }

  public String getName() { return propInParent == null ? null : propInParent.getName(); }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Invoke an action: calls the public do&lt;Name&gt; method with the argument and context it takes.
   */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    String name = action.getName();
    String method = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Method m : getClass().getMethods())
    {
      if (!m.getName().equals(method)) continue;
      Object[] args;
      switch (m.getParameterCount())
      {
        case 0: args = new Object[0]; break;
        case 1: args = new Object[] { arg }; break;
        case 2: args = new Object[] { arg, cx }; break;
        default: continue;
      }
      try
      {
        Object result = m.invoke(this, args);
        return result instanceof BValue ? (BValue)result : null;
      }
      catch (InvocationTargetException e)
      {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) throw (RuntimeException)t;
        throw new RuntimeException(t);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalArgumentException("No method " + method + " on " + getType());
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
   * Called after a property's value is set, or a dynamic property is added or removed.
   */
  public void changed(Property prop, Context cx)
  {
  }

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * A deep copy: a new instance with copies of all property values, dynamic ones included.
   */
  public BComplex newCopy()
  {
    BComplex copy = (BComplex)getType().getInstance();
    for (Map.Entry<Property, BValue> e : slots().entrySet())
    {
      BValue v = copyOf(e.getValue());
      Property p = e.getKey();
      if (p.isDynamic())
        copy.addSlot(new Property(null, p.getName(), p.getFlags(), null, p.getFacets()), v);
      else
        copy.slots().put(p, v);
      copy.adopt(p, v);
    }
    return copy;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  Property addSlot(Property prop, BValue value)
  {
    adopt(prop, value);
    slots().put(prop, value);
    return prop;
  }

  void removeSlot(Property prop)
  {
    BValue old = slots().remove(prop);
    if (old instanceof BComplex) ((BComplex)old).parent = null;
  }

  private void adopt(Property prop, BValue value)
  {
    if (value instanceof BComplex)
    {
      ((BComplex)value).parent = this;
      ((BComplex)value).propInParent = prop;
    }
  }

  private static BValue copyOf(BValue v)
  {
    return v instanceof BComplex ? ((BComplex)v).newCopy() : v;
  }

  private synchronized Map<Property, BValue> slots()
  {
    if (slots == null)
    {
      Map<Property, BValue> map = new java.util.LinkedHashMap<>();
      for (Property p : frozenProperties(getClass()))
      {
        BValue v = copyOf(p.getDefaultValue());
        map.put(p, v);
        if (v instanceof BComplex)
        {
          ((BComplex)v).parent = this;
          ((BComplex)v).propInParent = p;
        }
      }
      slots = map;
    }
    return slots;
  }

  /**
   * The frozen properties of a class: its static Property fields, the superclass's first, in declaration order.
   */
  private static List<Property> frozenProperties(Class<?> cls)
  {
    List<Property> cached = FROZEN.get(cls);
    if (cached != null) return cached;
    List<Property> props = new ArrayList<>();
    if (cls.getSuperclass() != null && BComplex.class.isAssignableFrom(cls.getSuperclass()))
      props.addAll(frozenProperties(cls.getSuperclass()));
    boolean complete = true;
    Map<Property, Boolean> seen = new IdentityHashMap<>();
    for (Field f : cls.getDeclaredFields())
    {
      if (!Modifier.isStatic(f.getModifiers()) || f.getType() != Property.class) continue;
      try
      {
        f.setAccessible(true);
        Property p = (Property)f.get(null);
        if (p == null) complete = false;
        else if (seen.put(p, Boolean.TRUE) == null) props.add(p);
      }
      catch (IllegalAccessException e)
      {
        throw new IllegalStateException(e);
      }
    }
    if (complete) FROZEN.put(cls, props);
    return props;
  }

  private static final StackWalker WALKER = StackWalker.getInstance(Option.RETAIN_CLASS_REFERENCE);
  private static final Map<Class<?>, List<Property>> FROZEN = new ConcurrentHashMap<>();

  private Map<Property, BValue> slots;
  private BComplex parent;
  private Property propInParent;
}
