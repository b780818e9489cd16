// Stand-in for ObjectSpace JGL's COM.objectspace.jgl.HashMapIterator, as HashMap.find answers it:
// atEnd() when the key was absent, value() the value found.
package COM.objectspace.jgl;

public class HashMapIterator
{
  private final boolean theFoundFlag;
  private final Object theValue;

  HashMapIterator(boolean aFoundFlag, Object aValue) {
    theFoundFlag = aFoundFlag;
    theValue = aValue;
  }

  public boolean atEnd() {
    return !theFoundFlag;
  }

  public Object value() {
    return theValue;
  }
}
