// Stand-in for the Niagara runtime's com.tridium.nre.SupplierWithException: a Supplier that may throw.
package com.tridium.nre;

@FunctionalInterface
public interface SupplierWithException<T, E extends Exception>
{
  T get() throws E;
}
