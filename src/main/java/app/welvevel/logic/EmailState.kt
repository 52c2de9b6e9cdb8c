package app.welvevel.logic

/** State of the e-mail address: none, waiting, or active. */
enum class EmailState { NONE, WAITING, ACTIVE }
