// Stand-in for the Niagara runtime's javax.baja.nre.util.KeyValueTuple: a pair.
package javax.baja.nre.util;

public class KeyValueTuple<K, V>
{
  public KeyValueTuple(K key, V value)
  {
    this.key = key;
    this.value = value;
  }

  public String toString() { return key + "=" + value; }

  public final K key;
  public final V value;
}
