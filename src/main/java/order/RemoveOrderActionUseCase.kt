/*
 * Removes an order's stored actions of the given action's type through the repository.
 */
package order

class RemoveOrderActionUseCase(
    private val orderActionRepository: OrderActionRepository
) {
    suspend operator fun invoke(orderId: Long, action: OrderAction) =
        orderActionRepository.deleteAction(orderId, action)
}
