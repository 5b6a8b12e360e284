// Stand-in for the Niagara runtime's javax.baja.data.BIDataValue: a simple value usable as data (facet values).
package javax.baja.data;

import javax.baja.sys.BIObject;

public interface BIDataValue
  extends BIObject
{
}
