/*
 * Keeps each route name as a compile-time string constant in one object, so every destination is
 * spelled in a single place. Values with a slash nest under a shared prefix such as settings,
 * feedback or my.
 */
package com.pelvotra.app.ui

object Routes {
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val RESET_PASSWORD = "reset-password"
    const val ONBOARDING = "onboarding"
    const val HALL = "hall"
    const val CARD = "card"
    const val CHAT_LIST = "chat"
    const val CREATE = "create"
    const val PUBLISH_RESULT = "publish/result"
    const val ME = "me"
    const val SETTINGS = "settings"
    const val DEVICES = "settings/devices"
    const val DELETE_ACCOUNT = "settings/delete"
    const val FEEDBACK = "feedback"
    const val MY_FEEDBACK = "feedback/mine"
    const val USER = "user"
    /**
     * The four my/ routes share a prefix that no constant here defines on its own.
     */
    const val MY_CARDS = "my/cards"
    const val MY_INTERESTS = "my/interests"
    const val RECEIVED_INTERESTS = "my/received-interests"
    const val RECEIVED_COMMENTS = "my/received-comments"
    const val CONVERSATION = "conversation"
}
