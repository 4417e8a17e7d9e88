package com.google.common.collect;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.SortedSet;

import javax.annotation.CheckForNull;

import jq.g3_2;
import jq.p4_2;
import jq.r5_2;
import jq.u6_2;

@g3_2
@fq.c_2
public abstract class z_2<E> extends p4_2<E> implements NavigableSet<E> {

    public class a_2 extends o1_2.g_2<E> {
        public a_2() {
            super(z_2.this);
        }
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E ceiling(@u6_2 E e) {
        return R3().ceiling(e);
    }

    @Override // java.util.NavigableSet
    public Iterator<E> descendingIterator() {
        return R3().descendingIterator();
    }

    @Override // java.util.NavigableSet
    public NavigableSet<E> descendingSet() {
        return R3().descendingSet();
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E floor(@u6_2 E e) {
        return R3().floor(e);
    }

    @Override // java.util.NavigableSet
    public NavigableSet<E> headSet(@u6_2 E toElement, boolean inclusive) {
        return R3().headSet(toElement, inclusive);
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E higher(@u6_2 E e) {
        return R3().higher(e);
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E lower(@u6_2 E e) {
        return R3().lower(e);
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E pollFirst() {
        return R3().pollFirst();
    }

    @Override // java.util.NavigableSet
    @CheckForNull
    public E pollLast() {
        return R3().pollLast();
    }

    @Override // java.util.NavigableSet
    public NavigableSet<E> subSet(@u6_2 E fromElement, boolean fromInclusive, @u6_2 E toElement, boolean toInclusive) {
        return R3().subSet(fromElement, fromInclusive, toElement, toInclusive);
    }

    @Override // java.util.NavigableSet
    public NavigableSet<E> tailSet(@u6_2 E fromElement, boolean inclusive) {
        return R3().tailSet(fromElement, inclusive);
    }

    @CheckForNull
    public E v4(@u6_2 E e) {
        // The tail view is inclusive, so an element equal to e is a candidate. z4 passes false and
        // skips it.
        return r5_2.I(tailSet(e, true).iterator(), null);
    }

    @u6_2
    public E w4() {
        // On an empty set this throws NoSuchElementException, per the Iterator contract, rather
        // than returning null.
        return iterator().next();
    }

    @CheckForNull
    public E x4(@u6_2 E e) {
        // Inclusive head view walked backwards, so it starts at the greatest element not above e.
        return r5_2.I(headSet(e, true).descendingIterator(), null);
    }

    public SortedSet<E> y4(@u6_2 E toElement) {
        return headSet(toElement, false);
    }

    @CheckForNull
    public E z4(@u6_2 E e) {
        return r5_2.I(tailSet(e, false).iterator(), null);
    }

    @u6_2
    public E A4() {
        // On an empty set this throws NoSuchElementException, as w4 does.
        return descendingIterator().next();
    }

    @CheckForNull
    public E B4(@u6_2 E e) {
        return r5_2.I(headSet(e, false).descendingIterator(), null);
    }

    @CheckForNull
    public E C4() {
        return r5_2.T(iterator());
    }

    @CheckForNull
    public E D4() {
        return r5_2.T(descendingIterator());
    }

    public NavigableSet<E> E4(@u6_2 E fromElement, boolean fromInclusive, @u6_2 E toElement, boolean toInclusive) {
        // Built as a tail view, then a head view of that tail, so both bounds and both inclusivity
        // flags apply.
        return tailSet(fromElement, fromInclusive).headSet(toElement, toInclusive);
    }

    public SortedSet<E> F4(@u6_2 E fromElement) {
        return tailSet(fromElement, true);
    }

    @Override // jq.p4_2
    public SortedSet<E> t4(@u6_2 E fromElement, @u6_2 E toElement) {
        // Half-open range: t4(2, 5) on {1, 2, 3, 4, 5, 6} gives {2, 3, 4}.
        return subSet(fromElement, true, toElement, false);
    }

    @Override // jq.p4_2
    public abstract NavigableSet<E> R3();
}
