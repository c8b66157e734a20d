package com.priravik.priravik.api

/** What an API action touches, so handlers can react to the outcome of a group of actions. */
enum class ActionRelation {
    AUTH, PROFILE, TRIP, ORDER, PAYMENT, FAVORITES, GEO, SUPPORT
}
