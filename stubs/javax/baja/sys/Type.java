// Stand-in for the Niagara runtime's javax.baja.sys.Type: the Niagara type of a class, named "module:Name".
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.baja.registry.TypeInfo;

public final class Type
{
  Type(Class<?> cls, String spec)
  {
    this.cls = cls;
    int colon = spec.indexOf(':');
    this.moduleName = spec.substring(0, colon);
    this.typeName = spec.substring(colon + 1);
  }

  public String getModuleName() { return moduleName; }

  public String getTypeName() { return typeName; }

  public Class<?> getTypeClass() { return cls; }

  public boolean is(Type t)
  {
    return t != null && t.cls.isAssignableFrom(cls);
  }

  public boolean isAbstract()
  {
    return Modifier.isAbstract(cls.getModifiers());
  }

  /**
   * The type's shared INSTANCE when it declares one, else a new instance from its no-arg constructor.
   */
  public BObject getInstance()
  {
    if (isAbstract()) throw new IllegalStateException("Abstract type " + this);
    try
    {
      try
      {
        Field f = cls.getField("INSTANCE");
        if (Modifier.isStatic(f.getModifiers()) && cls.isAssignableFrom(f.getType()))
          return (BObject)f.get(null);
      }
      catch (NoSuchFieldException ignore)
      {
      }
      java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (BObject)c.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make an instance of " + this, e);
    }
  }

  public TypeInfo getTypeInfo()
  {
    if (info == null) info = new TypeInfo(this);
    return info;
  }

  public String toString() { return moduleName + ":" + typeName; }

  private final Class<?> cls;
  private final String moduleName;
  private final String typeName;
  private TypeInfo info;
}
