/*
 * Holds the generic type List<BankCard> so Gson can deserialize JSON arrays into it.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.payment.BankCard

class ItemListTypeToken : TypeToken<List<BankCard>>()
