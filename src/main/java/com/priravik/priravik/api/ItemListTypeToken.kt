package com.priravik.priravik.api

import V3.a_2
import app.payment.BankCard

/**
 * The subclass records List<BankCard> in its generic superclass, where it stays readable at
 * runtime.
 */
class ItemListTypeToken : a_2<List<BankCard>>()
