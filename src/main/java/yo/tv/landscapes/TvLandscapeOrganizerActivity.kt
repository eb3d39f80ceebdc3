package yo.tv.landscapes

import yo.host.ui.landscape.LandscapeOrganizerActivity

/**
 * The landscape organizer opened from the TV scene; it returns the picked landscape like the
 * organizer does.
 */
class TvLandscapeOrganizerActivity : LandscapeOrganizerActivity()
