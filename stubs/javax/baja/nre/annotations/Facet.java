// Stand-in for the Niagara runtime's javax.baja.nre.annotations.Facet: one facet of a declared slot.
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Facet
{
  String name() default "";
  String value();
}
