/*
 * Holds a user's numeric id, phone and nickname. Equality compares all three fields.
 */
package `fun`.willow.twofish.player

data class LoginUser(
    val id: Long,
    val phone: String,
    val nickname: String
)
