/*
 * Empty abstract serializable base class parameterized by a Comparable type.
 */
package collect;

import compat.GwtCompatible;

import java.io.Serializable;

@GwtCompatible(emulated = true)
public abstract class RangeCut<C extends Comparable> implements Serializable {

}
