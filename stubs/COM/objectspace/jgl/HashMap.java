// Stand-in for ObjectSpace JGL's COM.objectspace.jgl.HashMap, which no registry serves:
// only the members MassLoader calls, every method synchronized. keys() and elements()
// walk the entries in the same, repeatable order (the order they were first added).
package COM.objectspace.jgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class HashMap
{
  private final LinkedHashMap theMap = new LinkedHashMap();

  public HashMap() {
  }

  // Replaces the value of an existing key; answers the old value or null.
  public synchronized Object put(Object aKey, Object aValue) {
    return theMap.put(aKey, aValue);
  }

  // Adds only when the key is absent; otherwise keeps and answers the existing value.
  public synchronized Object add(Object aKey, Object aValue) {
    return theMap.putIfAbsent(aKey, aValue);
  }

  public synchronized Object get(Object aKey) {
    return theMap.get(aKey);
  }

  public synchronized Object remove(Object aKey) {
    return theMap.remove(aKey);
  }

  public synchronized HashMapIterator find(Object aKey) {
    return new HashMapIterator(theMap.containsKey(aKey), theMap.get(aKey));
  }

  public synchronized int count(Object aKey) {
    return theMap.containsKey(aKey) ? 1 : 0;
  }

  public synchronized Enumeration keys() {
    return Collections.enumeration(new ArrayList(theMap.keySet()));
  }

  public synchronized Enumeration elements() {
    return Collections.enumeration(new ArrayList(theMap.values()));
  }

  public synchronized int size() {
    return theMap.size();
  }
}
