/*
 * Shared constants: preference and intent keys, broadcast actions, request codes, a notification
 * id and server endpoint paths. GPS_LAT and GPS_LON name the extras of an UPDATE_LOCATION
 * broadcast, which MapFragment reads. Each endpoint path starts with a slash and API_BASE_URL has
 * no trailing slash, so a path can be appended directly.
 */
package org.torlalor.coronatracker.util

/**
 * The trailing space lets a token be appended straight after it to form the header value.
 */
const val BEARER = "Bearer "
const val TOKEN = "TOKEN"
const val PASSWORD = "PASSWORD"
const val PHONE_NUMBER = "PHONE_NUMBER"
const val WELCOME_DIALOG = "WELCOME_DIALOG"
const val DEVICE = "device"
const val ANDROID = "ANDROID"
const val OS = "Os"
const val OS_VERSION = "os_version"
const val GPS_LAT = "GPS_LAT"
const val GPS_LON = "GPS_LON"
const val INITIAL_NOTIFICATION_SHOWN = "INITIAL_NOTIFICATION_SHOWN"
const val NOTIFICATION_ID = 1234567890
const val BACKGROUND_LOCATION_SERVICE = "BackgroundLocationService"
const val MAIN_NOTIFICATION_CHANNEL = "MAIN_NOTIFICATION_CHANNEL"
const val API_BASE_URL = "https://tracker.example:2500"
const val API_LOGIN_URL = "/quarantine/person/login"
const val API_SEND_OTP_URL = "/quarantine/person/otp"
const val API_SEND_LOCATION_URL = "/quarantine/person/quarantine_location"
const val API_TRACK_LOCATION_URL = "/quarantine/person/locations"
const val API_ADD_LIST_URL = "/quarantine/person/contacted_persons"
const val LOCATION_CONFIRMED = "LOCATION_CONFIRMED"
/**
 * The sender's action string must equal this value exactly, or MapFragment's filter will not
 * match.
 */
const val UPDATE_LOCATION = "org.torlalor.coronatracker.util.location.update"
const val CONFIRMED_ON_NOTIFICATION = "CONFIRM_ON_NOTIFICATION"
const val PERMISSION_REQUEST_CODE = 200
const val TIME_SINCE_START = "TIME_SINCE_START"
const val REQUEST_CODE = 101
/**
 * A second action string, kept separate from UPDATE_LOCATION so that receivers for one do not get
 * the other.
 */
const val LOCATION_STATE_CHANGE ="org.torlalor.coronatracker.util.location.state"
const val LOCATION_STATE = "LOCATION_STATE"
