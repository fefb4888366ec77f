/*
 * Runs the signed-in main screen: it checks for a Firebase user, shows the first tab and swaps the
 * fragment in the container whenever a bottom-bar item is selected. Fragments call selectTab to
 * change tabs and signOut to leave.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth

// After login: a bottom bar switching between the three main tabs.
class HomeActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no signed-in user, this signs out and finishes before the layout is set, so nav is
        // never initialised.
        if (FirebaseAuth.getInstance().currentUser == null) {
            signOut()
            return
        }
        setContentView(R.layout.activity_home)
        nav = findViewById(R.id.nav)
        nav.setOnItemSelectedListener {
            // Any id other than journeys or offers, including the publish item, opens
            // PublishFragment.
            show(when (it.itemId) {
                R.id.nav_journeys -> JourneysFragment()
                R.id.nav_offers -> OffersFragment()
                else -> PublishFragment()
            })
            true
        }
        // This runs only on first creation; after recreation the fragment manager restores the
        // shown fragment.
        if (savedInstanceState == null) show(PublishFragment())
    }

    private fun show(f: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.container, f).commit()

    // Lets fragments move the user to another tab.
    fun selectTab(id: Int) {
        // Changing selectedItemId fires the item listener above, so the matching fragment is
        // swapped in too.
        nav.selectedItemId = id
    }

    fun signOut() {
        // The location service is stopped before signing out, and the activity finishes so Back
        // does not return here.
        stopService(Intent(this, LocationShareService::class.java))
        FirebaseAuth.getInstance().signOut()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
