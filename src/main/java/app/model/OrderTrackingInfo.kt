package app.model

interface OrderTrackingInfo {
     val id: String?
     val code: String?
     val name: String?
     val options : List<Option>?
     val isActive : Boolean
     val isEnabled : Boolean
     val codes : MutableList<Int>?

     val extras: MetaHolder
     /**
      * Non-null and mutable: implementations must always supply a list, possibly empty.
      */
     val steps : MutableList<RoutePoint>
     fun setComment(comment : String?)
}
