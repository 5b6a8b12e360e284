/*
 * Tests how BJsBuild finds builds by id. Two nested subclasses declare an "app" build and a "lib"
 * build, and app's constructor also passes "lib" and "missing". The tests check that forId returns
 * the app instance with lib as its dependent build, that unknown or null ids give an empty result,
 * and that a build with no files is refused.
 */
package javax.baja.web.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.Test;

public class BJsBuildTest
{
  public static final class BAppBuild extends BJsBuild
  {
    public BAppBuild() { super("app", BOrd.make("module://webTest/app.built.min.js"), "lib", "missing"); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BAppBuild.class);
  }

  public static final class BLibBuild extends BJsBuild
  {
    public BLibBuild() { super("lib", BOrd.make("module://webTest/lib.built.min.js")); }
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BLibBuild.class);
  }

  @Test
  public void buildsAreFoundByIdWithTheirDependencies()
  {
    BJsBuild app = BJsBuild.forId("app").get();
    assertEquals(BAppBuild.class, app.getClass());
    // The id "missing" is expected to drop out, which leaves lib as app's only dependent build.
    assertArrayEquals(new BJsBuild[] { BJsBuild.forId("lib").get() }, app.getDependentBuilds());
    assertFalse(BJsBuild.forId("nothing").isPresent());
    assertFalse(BJsBuild.forId(null).isPresent());
  }

  @Test(expected = IllegalArgumentException.class)
  public void aBuildNeedsFiles()
  {
    // An empty array of files is expected to throw IllegalArgumentException.
    new BJsBuild("x", new BOrd[0]) { public Type getType() { return TYPE; } };
  }
}
