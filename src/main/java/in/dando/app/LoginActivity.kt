/*
 * Signs a user in with Firebase phone authentication, in two steps behind one button. While
 * verificationId is null, a press sends a code to the entered number. Once onCodeSent stores the
 * id, the code field appears and the same button verifies the typed code. busy disables the button
 * and shows progress while a request is out. Every successful path ends in home, which opens
 * HomeActivity and closes this screen.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

// The launcher: phone number, then the code sent to it. A signed-in user goes straight on.
class LoginActivity : AppCompatActivity() {
    private val auth = FirebaseAuth.getInstance()
    private var verificationId: String? = null
    private lateinit var phoneLayout: TextInputLayout
    private lateinit var otpLayout: TextInputLayout
    private lateinit var action: MaterialButton
    private lateinit var progress: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so a signed-in user never sees the form and none of the
        // lateinit views are touched.
        if (auth.currentUser != null) return home()
        setContentView(R.layout.activity_login)
        phoneLayout = findViewById(R.id.phoneLayout)
        otpLayout = findViewById(R.id.otpLayout)
        action = findViewById(R.id.action)
        progress = findViewById(R.id.progress)
        val phone = findViewById<TextInputEditText>(R.id.phone)
        val otp = findViewById<TextInputEditText>(R.id.otp)
        action.setOnClickListener {
            val id = verificationId
            // The stored verificationId alone decides which of the two steps this press performs.
            if (id == null) sendCode(phone.text.toString().trim())
            else if (otp.text.isNullOrBlank()) otpLayout.error = "Enter the code"
            else signIn(PhoneAuthProvider.getCredential(id, otp.text.toString().trim()))
        }
    }

    // Numbers without a country code are taken as Indian.
    private fun sendCode(number: String) {
        if (number.isEmpty()) {
            phoneLayout.error = "Enter your phone number"
            return
        }
        phoneLayout.error = null
        busy(true)
        // Example: "9800000001" is sent as "+919800000001", while a number typed with a leading +
        // is sent as typed. The code request times out after 60 seconds.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(if (number.startsWith("+")) number else "+91$number")
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // Firebase can verify the number itself, for instance by reading the SMS, and then
                // sign-in goes ahead with no code typed.
                override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)

                override fun onVerificationFailed(e: FirebaseException) {
                    busy(false)
                    // The failure text appears on the phone field; verificationId stays null, so
                    // the next press sends a code again.
                    phoneLayout.error = e.message
                }

                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                    busy(false)
                    verificationId = id
                    otpLayout.visibility = View.VISIBLE
                    action.text = "Verify"
                }
            })
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    private fun signIn(credential: PhoneAuthCredential) {
        // Clears an earlier wrong-code message before the new attempt.
        otpLayout.error = null
        busy(true)
        auth.signInWithCredential(credential).addOnCompleteListener(this) {
            busy(false)
            // Any sign-in failure, not only a wrong code, shows this message and leaves the code
            // step open for another try.
            if (it.isSuccessful) home() else otpLayout.error = "Wrong code. Try again."
        }
    }

    private fun busy(on: Boolean) {
        action.isEnabled = !on
        progress.visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun home() {
        startActivity(Intent(this, HomeActivity::class.java))
        // Finishing removes the login screen, so Back from the home screen does not return to it.
        finish()
    }
}
