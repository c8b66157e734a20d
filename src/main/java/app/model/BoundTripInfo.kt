package app.model

/**
 * ## Информация о привязанной поездке
 * */
data class BoundTripInfo(

    val id: Long? = null,

    val status: CharSequence? = null,

    val route: CharSequence? = null,

    val date: CharSequence? = null,

    /**
     * `true` - разрешить чат с водителем
     * */
    val allowChatToDriver: Boolean? = null,

    /**
     * `true` - разрешить звонок водителю
     * */
    val allowCallToDriver: Boolean? = null,
)
