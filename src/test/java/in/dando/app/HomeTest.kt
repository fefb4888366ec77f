/*
 * Checks that signing out from HomeActivity clears the Firebase user, stops LocationShareService,
 * opens LoginActivity and finishes the home screen.
 */
package `in`.dando.app

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    @Test
    fun signOutStopsSharingAndReturnsToLogin() {
        signIn()
        val home = home()
        // The number shown is the one signIn uses by default.
        assertEquals("+919800000001", text(home, R.id.who))
        home.findViewById<android.view.View>(R.id.signOut).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // A stop is requested even though no sharing was started in this test.
        assertEquals(LocationShareService::class.java.name, shadowOf(home).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
