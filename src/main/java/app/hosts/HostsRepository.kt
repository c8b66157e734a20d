package app.hosts

import kotlinx.coroutines.flow.Flow

/**
 * Загрузка и хранение информации об актуальных API-хостах
 */
interface HostsRepository {

  /**
   * Получение списка актуальных API-url
   */
  fun getHosts(): Flow<String>

  /**
   * Сохранение свежего списка API-url
   */
  suspend fun saveHosts(hosts: Set<String>)

  /**
   * Проверка наличия api-url в списке
   */
  fun containsHost(host: String): Boolean

  /**
   * Получение текущего api-url
   */
  suspend fun getCurrentHost(): String?

  /**
   * Установка опций текущего api-url
   */
  fun setOptions(data: HostsOptions?)


  /**
   * Suspending check of one host, unlike the non-suspending containsHost lookup.
   */
  suspend fun isHostValid(host:String):Boolean

  suspend fun clearHosts()
}
