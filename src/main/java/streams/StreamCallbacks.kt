/*
 * An interface with no members.
 */
package streams

interface StreamCallbacks
