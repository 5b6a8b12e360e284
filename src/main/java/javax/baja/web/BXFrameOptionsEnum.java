package javax.baja.web;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BXFrameOptionsEnum lists the values of the X-Frame-Options header:
 * <ul>
 *   <li>deny: pages may not be shown in a frame,</li>
 *   <li>sameOrigin: pages may be shown in a frame of the same origin,</li>
 *   <li>any: pages may be shown in any frame (no header is sent).</li>
 * </ul>
 */
@NiagaraType
public final class BXFrameOptionsEnum
  extends BFrozenEnum
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final BXFrameOptionsEnum deny = new BXFrameOptionsEnum(0);
  public static final BXFrameOptionsEnum sameOrigin = new BXFrameOptionsEnum(1);
  public static final BXFrameOptionsEnum any = new BXFrameOptionsEnum(2);

  public static final BXFrameOptionsEnum DEFAULT = deny;

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXFrameOptionsEnum.class);

  //endregion Type

  private BXFrameOptionsEnum(int ordinal)
  {
    super(ordinal);
  }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
