package com.tridium.web.warmup;

import java.util.concurrent.atomic.AtomicLong;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWebWarmupConfig configures the warming up of the web server after the
 * station starts. Warm-up work gives way to real use, so the time of the
 * last web activity (a request served by the web server) is recorded here.
 */
@NiagaraType
public final class BWebWarmupConfig
  extends BStruct
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebWarmupConfig.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Record that the web server has just served a request.
   */
  public static void webActivity()
  {
    // AtomicLong lets request threads record activity without a lock; the last write wins.
    lastWebActivity.set(System.currentTimeMillis());
  }

  /**
   * The time (millis since the epoch) of the last web activity, or 0
   * when there has been none.
   */
  public static long getLastWebActivity()
  {
    return lastWebActivity.get();
  }

  /**
   * Static, so all instances share one value; it starts at 0, the "no activity" value.
   */
  private static final AtomicLong lastWebActivity = new AtomicLong();
}
