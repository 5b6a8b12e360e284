// Stand-in for the Niagara runtime's javax.baja.nre.annotations.NiagaraSlots: declares the slots of a type.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NiagaraSlots
{
  NiagaraProperty[] properties() default {};
  NiagaraAction[] actions() default {};
}
