// Stand-in, see auth/FirebaseAuth.kt.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
