/*
 * Checks what LocationViewModel and LocationDataSource hand back to their callbacks when the stub
 * server accepts or refuses a request. Each callback argument is turned into a string and awaited,
 * because answers arrive asynchronously.
 */
package org.torlalor.coronatracker

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.torlalor.coronatracker.data.model.location.TrackUserRequest
import org.torlalor.coronatracker.data.model.member.AddContactRequest
import org.torlalor.coronatracker.data.model.member.Member
import org.torlalor.coronatracker.location.LocationDataSource
import org.torlalor.coronatracker.location.LocationViewModel
import org.torlalor.coronatracker.location.LocationViewModelFactory

@RunWith(RobolectricTestRunner::class)
class LocationViewModelTest {
    private val viewModel = LocationViewModelFactory().create(LocationViewModel::class.java)

    /**
     * call receives the setter for answer, and waitUntil polls until some callback has stored a
     * value.
     */
    private fun answer(call: ((String) -> Unit) -> Unit): String {
        var answer: String? = null
        call { answer = it }
        waitUntil { answer != null }
        return answer!!
    }

    private fun addContact() =
        answer { viewModel.addContact(AddContactRequest(listOf(Member("Erika Muster", "+49301234567"))), it) }

    @Test
    fun contactsReachTheServer() {
        StubServer.signIn()
        // An empty string is addContact's success answer, and the stub records the contact under
        // the JSON fields FullName and Phone.
        assertEquals("", addContact())
        assertEquals(listOf(mapOf("FullName" to "Erika Muster", "Phone" to "+49301234567")), StubServer.person().contacts)
    }

    @Test
    fun serverErrorsComeBackToTheCaller() {
        // Only the stub is brought up here, and unlike the first test no one signs in, so requests
        // carry no valid token.
        StubServer.server
        // Without a valid token: the server's message, but only "Error" for the secret code.
        assertEquals("Not signed in", addContact())
        assertEquals("Error", answer { viewModel.sendOtp("123456", it) })
        // An error without a message; a refused position or track is not reported as delivered.
        StubServer.answering(500, "Internal Server Error") {
            assertEquals("Error", addContact())
            // sendLocation answers with a Boolean, which is false when the server refuses.
            assertEquals("false", answer { done -> viewModel.sendLocation(52.52, 13.405) { done(it.toString()) } })
            val track = arrayListOf(TrackUserRequest(52.52, 13.405, 0))
            // trackUser on the data source answers with a result object, and a refusal without a
            // message prints as a Failure carrying "Error".
            assertEquals("Failure(message=Error)", answer { done -> LocationDataSource().trackUser(track) { done(it.toString()) } })
        }
    }
}
