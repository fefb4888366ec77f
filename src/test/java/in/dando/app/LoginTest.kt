/*
 * Drives LoginActivity through both sign-in steps and the shortcut for a user already signed in.
 * FirebaseAuth.TEST_CODE is the code that is accepted.
 */
package `in`.dando.app

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun signsInByPhoneAndCodeRefusingEmptyPhoneAndWrongCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phoneLayout = login.findViewById<TextInputLayout>(R.id.phoneLayout)
        val otpLayout = login.findViewById<TextInputLayout>(R.id.otpLayout)

        // With the phone field empty, no code is sent and the phone field shows an error.
        login.findViewById<View>(R.id.action).performClick()
        assertEquals("Enter your phone number", phoneLayout.error)

        // This number has no leading +, so +91 is added, giving the +919800000001 checked at the
        // end.
        phoneLayout.editText!!.setText("9800000001")
        login.findViewById<View>(R.id.action).performClick()
        waitFor(View.VISIBLE) { otpLayout.visibility }

        // Any code other than TEST_CODE fails and leaves nobody signed in.
        otpLayout.editText!!.setText("000000")
        login.findViewById<View>(R.id.action).performClick()
        waitFor(true) { otpLayout.error != null }
        assertNull(FirebaseAuth.getInstance().currentUser)

        otpLayout.editText!!.setText(FirebaseAuth.TEST_CODE)
        login.findViewById<View>(R.id.action).performClick()
        // Success finishes the login screen and starts HomeActivity.
        waitFor(true) { login.isFinishing }
        assertEquals("+919800000001", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInUserGoesStraightToHome() {
        signIn()
        // Built after sign-in, the screen finishes in onCreate without showing the form.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(login.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
