// Stand-in for ObjectSpace JGL's COM.objectspace.jgl.ArrayIterator: a position in an Array.
package COM.objectspace.jgl;

public class ArrayIterator implements ForwardIterator
{
  final Array theArray;
  final int theIndex;

  ArrayIterator(Array aArray, int aIndex) {
    theArray = aArray;
    theIndex = aIndex;
  }
}
