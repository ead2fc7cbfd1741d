package unnamed

internal interface Initializer {
    companion object {
        /**
         * Reading begin forces Holder to initialize; the value is always true.
         */
        val begin: Boolean = run {
            // Touches Holder so that it gets initialized
            Holder
            true
        }
    }

    object Holder
}
