package app.network

typealias NetworkManager = network.NetworkManager
