/*
 * A batch is an id and its changes; keys lists their paths in order, with repeats kept.
 */
package model

/** A change of the document at [path]: a set to [contents], or a delete when it is null. */
class Mutation(val path: String, val contents: String?)

class MutationBatch(val batchId: Int, val mutations: List<Mutation>) {
  fun keys() = mutations.map { it.path }
}
