package app.model

/** An order or trip as the option screens and option visibility rules see it. */
interface OrderTrackingInfo {
     val code: String?
     val options : List<Option>?
     val isActive : Boolean
     val isEnabled : Boolean
     val codes : List<Int>?

     val extras: MetaHolder
     /**
      * The route, nulls standing for points not chosen yet.
      */
     val steps : List<RoutePoint?>
     fun setComment(comment : String?)

     /** The id of the first route point, which option rules match against their address types. */
     val firstAddressType: String? get() = steps.firstOrNull()?.id

     val destinationId: String? get() = steps.lastOrNull()?.id

     val displayName: String? get() = null
}
