// Stand-in for the Niagara runtime's javax.baja.nre.annotations.NiagaraAction: declares a frozen action.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NiagaraAction
{
  String name();
  int flags() default 0;
}
