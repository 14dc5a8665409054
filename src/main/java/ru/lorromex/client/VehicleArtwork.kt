/*
 * Maps a free-text vehicle name to a bundled drawable. It normalises the name, then tests it
 * against an ordered list of brand-and-model patterns with Latin or Cyrillic spellings. The first
 * match wins, and null means there is no artwork.
 */
package ru.lorromex.client

/**
 * Each pattern is anchored at the start and must end at a space or the end of the key, so "toyota
 * camry 2020" matches but "toyota camryx" does not.
 */
private val models: List<Pair<Regex, Int>> = listOf(
    Regex("^(?:bmw|бмв) [xх] ?5(?: |$)") to R.drawable.client_x5,
    Regex("^(?:bmw|бмв) (?:5(?: series| серии)?|g30|530i|520d)(?: g30)?(?: |$)") to R.drawable.vehicle_bmw5,
    Regex("^(?:bmw|бмв) [xх]3(?: |$)") to R.drawable.vehicle_bmwx3,
    Regex("^(?:toyota|тойота) (?:camry|камри)(?: |$)") to R.drawable.vehicle_camry,
    Regex("^(?:toyota|тойота) (?:corolla|королла)(?: |$)") to R.drawable.vehicle_corolla,
    Regex("^(?:toyota|тойота) (?:rav ?4|рав ?4)(?: |$)") to R.drawable.vehicle_rav4,
    Regex("^(?:lada|лада) (?:vesta|веста)(?: |$)") to R.drawable.vehicle_vesta,
    Regex("^(?:lada|лада) (?:granta|гранта)(?: |$)") to R.drawable.vehicle_granta,
    Regex("^(?:hyundai|хендай|хёндай) (?:solaris|солярис)(?: |$)") to R.drawable.vehicle_solaris,
    Regex("^(?:kia|киа) (?:sportage|спортейдж)(?: |$)") to R.drawable.vehicle_sportage,
    Regex("^(?:volkswagen|vw|фольксваген) (?:tiguan|тигуан)(?: |$)") to R.drawable.vehicle_tiguan,
)

fun vehicleArtwork(name: String): Int? {
    // Runs of characters outside the allowed set become one space, e.g. "BMW X-5" turns into "bmw
    // x 5", which the X5 pattern accepts through its optional space.
    val key = name.lowercase().replace(Regex("[^a-zа-яё0-9š]+"), " ").trim()
    return models.firstOrNull { (pattern, _) -> pattern.containsMatchIn(key) }?.second
}
