/*
 * Resolves hostnames for OkHttp, returning no addresses for hosts named in a remote-config list
 * and using the system resolver for every other host.
 */
package com.priravik.priravik.api

import com.google.gson.Gson
import java.net.InetAddress
import okhttp3.Dns
import remoteconfig.GetObjectFromRemoteConfigUseCase

class RemoteConfigDns(private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Hosts listed in the "doh_hosts" remote config entry get no addresses from the system resolver
        val hostListJson = getObjectFromRemoteConfigUseCase.get("doh_hosts") ?: ""
        val gson = Gson()
        // The list is reread and reparsed on every lookup; a missing entry or invalid JSON yields
        // null, so every host then goes to the system resolver.
        val hostList = runCatching {
            gson.fromJson<List<String>>(hostListJson, HostListTypeToken().type)
        }.getOrNull()
        return if (hostList?.contains(hostname) == true) {
            ArrayList()
        } else {
            Dns.SYSTEM.lookup(hostname).toMutableList()
        }
    }

    companion object
}
