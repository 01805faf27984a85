package com.telsafen.android.select

/**
 * A source of games shown in groups: the built-in games or the custom games.
 */
abstract class GameManager {

    abstract fun getGroups(): Array<Group>

    /**
     * A named group of games. Groups are listed by name, ignoring case.
     */
    abstract class Group : Comparable<Group> {
        abstract val id: Int
        abstract val name: String
        abstract val games: Array<GameInfo>

        override fun compareTo(other: Group): Int = name.compareTo(other.name, true)
    }
}
