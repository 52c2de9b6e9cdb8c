package app.welvevel.logic

/** A location fix; [speed] in m/s. */
data class Loc(
    val lat: Double,
    val lon: Double,
    val acc: Double = 0.0,
    val speed: Double = 0.0,
    val bearing: Double = 0.0,
)
