// Stand-in for the Niagara runtime's javax.baja.sys.Action: a slot that runs the owner's do<Name> method.
package javax.baja.sys;

public final class Action
  extends Slot
{
  Action(Class<?> owner, int flags, BFacets facets)
  {
    super(owner, null, flags, facets);
  }
}
