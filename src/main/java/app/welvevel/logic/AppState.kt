/*
 * Keeps app state immutable; updates return copies.
 */
package app.welvevel.logic

/**
 * The app's state in one value: the user, their groups, the known people by user id, and the
 * [version] that wrote it.
 */
data class AppState(
  val me: Me,
  val groups: List<Group>,
  val people: Map<String, Person>,
  val version: String = "",
) {
  fun group(id: String?) = groups.find { it.groupId == id }

  /**
   * Adding a person whose user id already exists replaces that entry.
   */
  fun withPerson(p: Person) = copy(people = people + (p.userId to p))
}
