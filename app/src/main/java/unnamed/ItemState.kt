package unnamed

/**
 * An item's numeric status and the container holding it, which may be null.
 */
interface ItemState {

    var status : Int

    var source: ItemContainer<*>?
}

/**
 * Holds items of type T.
 */
interface ItemContainer<T>
