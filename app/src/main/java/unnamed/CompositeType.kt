/*
 * Declares a generic interface that combines three empty marker interfaces.
 */
package unnamed

interface CompositeType<T> : oz, kz, nz

interface oz
interface kz
interface nz
