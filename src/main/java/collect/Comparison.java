package collect;

import compat.GwtCompatible;

import primitives.BooleanOrder;
import primitives.IntOrder;
import primitives.LongOrder;

import java.util.Comparator;

/**
 * Chained three-way comparison. Once a step gives a non-zero result, every later step is skipped
 * and {@link #value()} returns that result's sign.
 */
@NonnullByDefault
@GwtCompatible
public abstract class Comparison {

  /**
   * The private constructor limits subclasses to those nested here: Constant and the anonymous
   * NEUTRAL.
   */
  private Comparison() {}

  /** Fixed result that ignores every further comparison. */
  public static final class Constant extends Comparison {
    public final int result;

    /**
     * value() returns this number unchanged, so a Constant built with 5 reports 5 rather than 1.
     */
    public Constant(int result) {
      this.result = result;
    }

    @Override
    public Comparison compareDouble(double left, double right) {
      // A decided result returns itself, so later arguments are never compared and later
      // comparators are never called.
      return this;
    }

    @Override
    public Comparison compareFloat(float left, float right) {
      return this;
    }

    @Override
    public Comparison compareInt(int left, int right) {
      return this;
    }

    @Override
    public Comparison compareLong(long left, long right) {
      return this;
    }

    @Override
    public Comparison compareComparable(Comparable<?> left, Comparable<?> right) {
      return this;
    }

    @Override
    public <T> Comparison compare(
        @ParameterNullness T left, @ParameterNullness T right, Comparator<T> comparator) {
      return this;
    }

    @Override
    public Comparison compareBoolean(boolean left, boolean right) {
      return this;
    }

    @Override
    public Comparison compareBooleanReversed(boolean left, boolean right) {
      return this;
    }

    @Override
    public int value() {
      return this.result;
    }
  }

  /** Undecided comparison: compares the values and moves to LESS or GREATER on a non-zero result. */
  public static final Comparison NEUTRAL = new Comparison() {
    @Override
    public Comparison compareDouble(double left, double right) {
      // Double.compare puts NaN above every other value and -0.0 below 0.0, unlike the < operator.
      return toResult(Double.compare(left, right));
    }

    @Override
    public Comparison compareFloat(float left, float right) {
      return toResult(Float.compare(left, right));
    }

    @Override
    public Comparison compareInt(int left, int right) {
      return toResult(IntOrder.compare(left, right));
    }

    @Override
    public Comparison compareLong(long left, long right) {
      return toResult(LongOrder.compare(left, right));
    }

    @Override
    public Comparison compareComparable(Comparable<?> left, Comparable<?> right) {
      // The unchecked cast means left's compareTo must accept right. A mismatch fails with
      // whatever compareTo throws.
      return toResult(((Comparable<Object>) left).compareTo(right));
    }

    @Override
    public <T> Comparison compare(
        @ParameterNullness T left, @ParameterNullness T right, Comparator<T> comparator) {
      return toResult(comparator.compare(left, right));
    }

    @Override
    public Comparison compareBoolean(boolean left, boolean right) {
      return toResult(BooleanOrder.compare(left, right));
    }

    @Override
    public Comparison compareBooleanReversed(boolean left, boolean right) {
      // The arguments are swapped, so this gives the reverse of compareBoolean's order.
      return toResult(BooleanOrder.compare(right, left));
    }

    public Comparison toResult(int result) {
      // Only the sign counts: a compareTo result of 42 becomes GREATER with value 1. Zero stays
      // NEUTRAL, so the next step still runs.
      return result < 0 ? less() : result > 0 ? greater() : neutral();
    }

    @Override
    public int value() {
      return 0;
    }
  };

  /** Decided result: the left side is smaller. */
  public static final Comparison LESS = new Constant(-1);

  /** Decided result: the left side is greater. */
  public static final Comparison GREATER = new Constant(1);

  public static Comparison less() {
    return LESS;
  }

  public static Comparison greater() {
    return GREATER;
  }

  public static Comparison neutral() {
    return NEUTRAL;
  }

  /** Starting point of a chain; same as {@link #neutral()}. */
  public static Comparison identity() {
    return neutral();
  }

  /** Compares two boxed booleans the same way as {@link #compareBoolean}. */
  @Deprecated
  public final Comparison compareBoxed(Boolean left, Boolean right) {
    // Unboxing a null Boolean here throws NullPointerException.
    return compareBoolean(left, right);
  }

  public abstract Comparison compareDouble(double left, double right);

  public abstract Comparison compareFloat(float left, float right);

  public abstract Comparison compareInt(int left, int right);

  public abstract Comparison compareLong(long left, long right);

  public abstract Comparison compareComparable(Comparable<?> left, Comparable<?> right);

  public abstract <T> Comparison compare(
      @ParameterNullness T left, @ParameterNullness T right, Comparator<T> comparator);

  public abstract Comparison compareBoolean(boolean left, boolean right);

  public abstract Comparison compareBooleanReversed(boolean left, boolean right);

  /** Returns -1, 0 or 1 for a smaller, equal or greater left side. */
  public abstract int value();
}
