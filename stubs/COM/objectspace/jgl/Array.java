// Stand-in for ObjectSpace JGL's COM.objectspace.jgl.Array, which no registry serves:
// only the members MassLoader calls, over java.util.ArrayList, every method synchronized.
package COM.objectspace.jgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class Array
{
  private ArrayList theElements = new ArrayList();

  public Array() {
  }

  public Array(Array aArray) {
    copy(aArray);
  }

  public synchronized Object add(Object aObject) {
    theElements.add(aObject);
    return null;
  }

  public synchronized Object at(int aIndex) {
    return theElements.get(aIndex);
  }

  public synchronized int size() {
    return theElements.size();
  }

  public synchronized void clear() {
    theElements.clear();
  }

  // Becomes a shallow copy of aArray.
  public synchronized void copy(Array aArray) {
    if (aArray != this)
      theElements = aArray.toList();
  }

  public synchronized Enumeration elements() {
    return Collections.enumeration(toList());
  }

  public synchronized int indexOf(Object aObject) {
    return theElements.indexOf(aObject);
  }

  public synchronized boolean contains(Object aObject) {
    return theElements.contains(aObject);
  }

  public synchronized Object remove(int aIndex) {
    return theElements.remove(aIndex);
  }

  // Removes every element equal to aObject; answers how many went.
  public synchronized int remove(Object aObject) {
    int before = theElements.size();
    theElements.removeAll(Collections.singleton(aObject));
    return before - theElements.size();
  }

  public synchronized ArrayIterator begin() {
    return new ArrayIterator(this, 0);
  }

  public synchronized ArrayIterator end() {
    return new ArrayIterator(this, theElements.size());
  }

  // Inserts the elements from aFirst up to aLast before aPosition.
  public synchronized void insert(ArrayIterator aPosition, ForwardIterator aFirst, ForwardIterator aLast) {
    ArrayIterator first = (ArrayIterator)aFirst;
    ArrayIterator last = (ArrayIterator)aLast;
    theElements.addAll(aPosition.theIndex, first.theArray.toList().subList(first.theIndex, last.theIndex));
  }

  synchronized ArrayList toList() {
    return new ArrayList(theElements);
  }
}
