/*
 * Single-method contract for releasing something through dispose().
 */
package unnamed

interface Disposable {

    fun dispose()
}
