package unnamed

/**
 * A factory of products; DefaultFactory makes DefaultProduct.
 */
abstract class BaseFactory {
    abstract fun create(): Product
}

interface Product

class DefaultProduct : Product
