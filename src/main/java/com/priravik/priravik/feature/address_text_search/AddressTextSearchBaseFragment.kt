package com.priravik.priravik.feature.address_text_search

import base.BaseFragment

/** Base of the address search's text screen. */
abstract class AddressTextSearchBaseFragment : BaseFragment()
