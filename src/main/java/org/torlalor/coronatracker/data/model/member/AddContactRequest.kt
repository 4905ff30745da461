/*
 * Wraps a list of members; the list defaults to null when it is omitted.
 */
package org.torlalor.coronatracker.data.model.member

data class AddContactRequest (val array : List<Member>? = null)
