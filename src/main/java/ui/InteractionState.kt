package ui

/**
 * The user's interaction with the wallpaper screen, which the screen creates once its landscape
 * is attached.
 */
class InteractionState
