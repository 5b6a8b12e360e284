// Stand-in for the Niagara runtime's javax.baja.sys.BComponentEvent: a change of the component tree.
package javax.baja.sys;

public class BComponentEvent
{
  public static final int COMPONENT_ADDED = 11;
  public static final int COMPONENT_REMOVED = 12;

  public BComponentEvent(int id, BComponent source)
  {
    this.id = id;
    this.source = source;
  }

  public int getId() { return id; }

  public BComponent getSourceComponent() { return source; }

  private final int id;
  private final BComponent source;
}
