package com.priravik.priravik.utils.applinks

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    @Test
    fun shortLinkKeepsTheFinishSlotAndReadsLongitudeFirst() {
        val link = Deeplink.ShortDeeplink(Uri.parse("priravik://order?af=Main%20street%201&lf=37.6,55.7&p=7&mp=Gate%202&t=3&tg=promo"))

        val (start, finish) = link.routePoints
        assertEquals("Main street 1", start!!.address)
        assertEquals(37.6, start.longitude!!, 0.0)
        assertEquals(55.7, start.latitude!!, 0.0)
        assertEquals(7, start.placeId)
        assertEquals("Gate 2", start.brariTix)
        assertNull(finish)
        assertEquals(3, link.tariffId)
        assertEquals("promo", link.tag)
    }
}
