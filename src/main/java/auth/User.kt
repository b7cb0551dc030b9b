/*
 * A user known only by uid, the key of every per-user database row.
 */
package auth

class User(val uid: String)
