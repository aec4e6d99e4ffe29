/*
 * Numeric IDs that the info endpoints use in their URL path.
 */
package net.veldemex.nwm.restapi

enum class InfoType(val id: Int) {
    EULA(1),
    PRIVACY_POLICY(2),
}
