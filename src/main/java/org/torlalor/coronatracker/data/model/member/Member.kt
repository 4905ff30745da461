/*
 * One contact with a full name and a phone number, both mutable.
 */
package org.torlalor.coronatracker.data.model.member

data class Member (var FullName:String, var Phone : String)
