/*
 * Declares ApiCallback, an empty marker interface with no members.
 */
package apiclient

interface ApiCallback
