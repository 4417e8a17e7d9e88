/*
 * Declares the final class EmptyHolder2, which has no members.
 */
package rules;

public final class EmptyHolder2 {
}
