package unnamed

/**
 * An item's numeric status and the container holding it, which may be null.
 */
interface ItemState {

    var status : Int

    var source: ItemContainer<*>?
}
