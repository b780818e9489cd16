// Stand-in for ObjectSpace JGL's COM.objectspace.jgl.ForwardIterator: the type Array.insert takes.
package COM.objectspace.jgl;

public interface ForwardIterator
{
}
