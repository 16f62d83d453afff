/*
 * Names the screens MainActivity switches between through its current route.
 */
package com.example.screenx.manager

enum class ManagerScreenRoute {
    Main,
    Directory,
    Auth
}
