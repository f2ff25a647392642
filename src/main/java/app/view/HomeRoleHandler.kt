package app.view

/** The level's way of asking for and checking the home (default launcher) role. */
interface HomeRoleHandler {
    fun isHomeRoleSatisfied(): Boolean
    fun requestHomeRole()
}
