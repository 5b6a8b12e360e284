package javax.baja.web.js;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebDev;

/**
 * Unit of client side file compilation.
 *
 * Associates a set of built files with a
 * logical identifier. Allows the build to declare a dependency
 * on other builds.
 */
public abstract class BJsBuild
  extends BSingleton
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJsBuild.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  private final static String[] EMPTY = new String[0];
  
  /**
   * Retrieve a single instance of BJsBuild given an id.
   * If the id represents a valid file bundle then a BJsBuild is returned.
   * Otherwise, an empty Optional is returned.
   * 
   * The first time an id is requested, the registered BJsBuild Types are
   * instantiated one by one until one with that id is found. The result
   * is cached per id.
   * 
   * Defensive coding against BJsBuilds that incorrectly throw exceptions in their 
   * constructor is included.
   * 
   * @param id The id of the file bundle
   * @return An Optional wrapping a BJsBuild.
   */
  public static Optional<BJsBuild> forId(String id)
  {
    // This check comes before the map because ConcurrentHashMap rejects null keys, so a null id is
    // never cached.
    if (id == null) return Optional.empty();
    // Both hits and misses are cached, so the registry scan runs at most once per id. An id not
    // found on that scan stays unresolved for the life of the JVM.
    return BY_ID.computeIfAbsent(id, BJsBuild::queryRegistryByIdSlow);
  }

  private static Optional<BJsBuild> queryRegistryByIdSlow(String id)
  {
    BJsBuild instance = null;
    for(TypeInfo typeInfo : Sys.getRegistry().getTypes(TYPE.getTypeInfo()))
    {
      // Abstract types cannot be instantiated, so they are skipped rather than counted as load
      // failures.
      if (typeInfo.isAbstract()) continue;
          
      try
      {
        instance = (BJsBuild)typeInfo.getInstance();
      }
      catch(RuntimeException e)
      {
        // Only the first failure is logged at SEVERE; later ones at FINE.
        String message = "Unable to load BuildJS type -> "+typeInfo.toString();
        if (isAlreadyLogged) 
        { 
          Logger.getLogger("web.jsbuild").log(Level.FINE, message, e); 
        }
        else 
        { 
          Logger.getLogger("web.jsbuild").log(Level.SEVERE, message, e);
          isAlreadyLogged = true; 
        }
      }
      
      // The first registered type whose instance reports this id wins; later types with the same
      // id are never reached.
      if (null != instance && id.equals(instance.getId())) return Optional.of(instance);
    }
     
    return Optional.empty();
  }

  /**
   * Map the given BJsBuild Types to the ids of their instances.
   */
  private static String[] typesToDependencies(Type[] types)
  {
    // A null array is rejected, while an empty array yields no dependencies.
    if (types == null) throw new IllegalArgumentException("array of BJsBuild types required");
    
    return Arrays.stream(types)
      .map(type -> {
        // Each element must be a concrete BJsBuild type. Unlike in the registry scan, exceptions
        // from getInstance here are not caught and propagate out of the constructor.
        if (type == null || type.isAbstract() || !type.is(TYPE)) throw new IllegalArgumentException("array of BJsBuild types required");
        return ((BJsBuild)type.getInstance()).getId();
      })
      .toArray(String[]::new);
  }
  
  protected BJsBuild(String id, BOrd[] builtFiles)
  {
    this(id, builtFiles, EMPTY);
  }

  protected BJsBuild(String id, BOrd builtFile)
  {
    this(id, new BOrd[]{builtFile}, EMPTY);
  }

  protected BJsBuild(String id, BOrd builtFile, String... dependentBuilds)
  {
    this(id, new BOrd[]{builtFile}, dependentBuilds);
  }

  protected BJsBuild(String id, BOrd builtFile, Type... dependentBuilds)
  {
    this(id, new BOrd[]{builtFile}, dependentBuilds);
  }

  protected BJsBuild(String id, BOrd[] builtFiles, String[] dependentBuilds)
  {
    if (id == null) throw new IllegalArgumentException("id required");
    // At least one built file is required, and none may be null.
    if (!isArrayOfOrds(builtFiles)) throw new IllegalArgumentException("built files required");

    this.id = id;
    // The array is copied, so later changes to the caller's array do not alter this build.
    this.builtFiles = builtFiles.clone();
    this.dependentBuilds = dependentBuilds.clone();
  }

  protected BJsBuild(String id, BOrd[] builtFiles, Type[] dependentTypes)
  {
    this(id, builtFiles, typesToDependencies(dependentTypes));
  }
  
  /**
   * The id of the build.
   *
   * @return The id of the build
   */
  public String getId()
  {
    return id;
  }

  /**
   * The built files added to the build.
   *
   * @return The built files
   */
  public BOrd[] getBuiltFiles()
  {
    // This returns a copy, so callers cannot modify the stored files.
    return builtFiles.clone();
  }

  /**
   * The builds that this build is declared to depend on.
   *
   * Dependencies are looked up via {@link #forId}; ids that cannot
   * be resolved are skipped.
   *
   * @return The BJsBuild instances that this build is declared to depend on.
   */
  public BJsBuild[] getDependentBuilds()
  {
    // Ids are resolved through forId on every call. Ids with no matching build are dropped, so the
    // result can be shorter than the declared list; otherwise it keeps the declared order.
    return Arrays.stream(dependentBuilds)
      .map(BJsBuild::forId)
      .filter(Optional::isPresent)
      .map(Optional::get)
      .toArray(BJsBuild[]::new);
  }

  /**
   * Whether web dev mode is enabled for this build's id.
   */
  public boolean isWebDevEnabled()
  {
    return WebDev.get(getId()).isEnabled();
  }

  private static boolean isArrayOfOrds(BOrd[] ords)
  {
    if (ords == null || ords.length == 0) return false;
    
    for(BOrd ord : ords)
    {
      if (ord == null) return false;
    }

    return true;
  }

  private final String id;
  private final BOrd[] builtFiles;
  private final String[] dependentBuilds;

  /**
   * This holds Optional.empty() for ids that matched no build, which is what keeps misses cached.
   */
  private final static Map<String, Optional<BJsBuild>> BY_ID = new ConcurrentHashMap<>();
  /**
   * The flag is shared across all lookups, so only the first load failure in the process is logged
   * at SEVERE.
   */
  private static boolean isAlreadyLogged = false;
}
