/*
 * Sets the login type the app uses, chosen from three modes.
 */
package com.evririo.projects

object Config {
    val LOGIN_TYPE = LoginType.EMAIL

    enum class LoginType { NONE, EMAIL, PASSWORD }
}
