// Stand-in for Firebase Auth (firebase-auth is not served here): what the app calls, under the real
// names. It sends no SMS: like Firebase's test numbers, every number takes the code TEST_CODE
// (123456), any other is refused. The session lives in memory; the id token names the user to stubs/api.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // A credential that is not a phone credential throws ClassCastException here, unlike
        // Firebase, which accepts other providers' credentials.
        val c = credential as PhoneAuthCredential
        if (c.smsCode != TEST_CODE) return Tasks.forException(FirebaseException("The verification code is invalid."))
        val user = FirebaseUser(c.phoneNumber)
        currentUser = user
        return Tasks.forResult(object : AuthResult { override val user = user })
    }

    companion object {
        const val TEST_CODE = "123456"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val phoneNumber: String?) {
    /** Set by a test: token fetches fail with it, as when offline. */
    var tokenError: Exception? = null

    /**
     * forceRefresh is ignored, and the token is plain text rather than a signed Firebase JWT.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        tokenError?.let { Tasks.forException(it) } ?: Tasks.forResult(GetTokenResult("test-token:$phoneNumber"))
}

class GetTokenResult internal constructor(val token: String?)

interface AuthResult {
    val user: FirebaseUser?
}

abstract class AuthCredential

class PhoneAuthCredential internal constructor(internal val phoneNumber: String, val smsCode: String?) : AuthCredential()

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor() {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        // No SMS to retrieve and no reCAPTCHA here.
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(checkNotNull(phoneNumber), checkNotNull(callbacks))
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** Answers on the main thread: the code is "sent" to a number in E.164 form, any other fails. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            Handler(Looper.getMainLooper()).post {
                if (options.phoneNumber.matches(Regex("\\+[1-9]\\d{7,14}"))) {
                    // The verification id is the number itself, and onVerificationCompleted is
                    // never called, unlike Firebase's instant verification.
                    options.callbacks.onCodeSent(options.phoneNumber, ForceResendingToken())
                } else {
                    options.callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect."))
                }
            }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
