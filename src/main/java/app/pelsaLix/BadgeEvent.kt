/*
 * Event named "badge" that hands listeners the BaseBadge it concerns.
 */
package app.pelsaLix

import rs.lib.mp.event.Event

class BadgeEvent(val badge: BaseBadge) : Event("badge")
