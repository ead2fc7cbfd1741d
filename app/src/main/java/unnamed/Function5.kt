/*
 * A Function<R> with five input type parameters and no members of its own.
 */
package unnamed

interface Function5<in P1, in P2, in P3, in P4, in P5, out R> : Function<R>
