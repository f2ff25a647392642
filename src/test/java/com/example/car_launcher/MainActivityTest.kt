package com.example.car_launcher

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [33])
class MainActivityTest {
    @Test
    fun startsAndAnswersAnUnknownMethodNotImplemented() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Dart.Reply("notImplemented", null), Dart(activity).call("noSuchMethod"))
    }
}
