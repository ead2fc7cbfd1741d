/*
 * Open factory whose create builds a new DefaultProduct on every call.
 */
package unnamed

open class DefaultFactory : BaseFactory() {

    override fun create(): Product {
        return DefaultProduct()
    }

}
