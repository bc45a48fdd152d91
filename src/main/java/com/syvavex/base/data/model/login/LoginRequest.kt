/*
 * Holds login parameters: the credential and token fields are optional and can be changed later,
 * while action, game, app, language and device id must be given at construction.
 */
package com.syvavex.base.data.model.login

class LoginRequest(
    var usr: String? = null,
    var sid: String? = null,
    var password: String? = null,
    var fbtoken: String? = null,
    var twittertoken: String? = null,
    var twittersecret: String? = null,
    var googletokenid: String? = null,
    var firebasetoken: String? = null,
    var uuid: String? = null,
    val `do`: String,
    val game_id: String,
    val app: String,
    val lang: String,
    val udid: String,
)
