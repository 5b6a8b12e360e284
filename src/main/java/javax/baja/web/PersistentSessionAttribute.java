/*
 * Holds one attribute object, fixed at construction, and returns it on request.
 */
package javax.baja.web;

public class PersistentSessionAttribute
{
  public PersistentSessionAttribute(Object attribute)
  {
    this.attribute = attribute;
  }
  
  public Object getAttribute()
  {
    return attribute;
  }

  private final Object attribute;
}
