/*
 * Joins two strings; a null side appears as the text "null".
 */
package strings

object StringConcat {
  @JvmStatic
  fun concat(a: String?, b: String?): String = a + b
}
