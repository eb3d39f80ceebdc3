package app.session

/**
 * The session that an item belongs to (ItemData holds it; nothing reads its members).
 */
class Session
